/*
 * Fetches a weather response over HTTP on a background thread and reduces it to a small JSON
 * summary for a listener. The URL passed to execute goes to getWeatherDataFromAPI, which returns
 * the body as text or null. onPostExecute then takes the description and icon from the "weather"
 * array and a rounded Celsius temperature from "main", builds an object with weather,
 * current_temp, image_code and possibly image_str, and hands its string to the listener. If
 * parsing throws, the raw result is passed on instead. The listener must be set before execute to
 * get the pre-execute callback.
 */
package com.talralix.xtreamclient;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherTask extends AsyncTask<String, String, String>{

    /**
     * Both callbacks run on the UI thread; onPostExecuteConcluded receives the summary JSON
     * string, the raw body, or null.
     */
    public interface WeatherTaskListener{
        void onPreExecuteConcluded();
        void onPostExecuteConcluded(String weather_str);
    }

    private WeatherTaskListener wListener;

    public final void setListener(WeatherTaskListener listener){
        wListener = listener;
    }

    /**
     * These hold the values parsed by the last onPostExecute; data is the summary string.
     */
    String data = null;
    String weather = null;
    String image_code = null;
    String cur_temp = null;

    @Override
    protected final String doInBackground(String... params) {
        // Only the first argument is read, as the request URL.
        return getWeatherDataFromAPI(params[0]);
    }

    @Override
    protected final void onPreExecute(){
        if(wListener != null){
            wListener.onPreExecuteConcluded();
        }
    }

    @Override
    protected final void onPostExecute(String result){
        String final_result_data = result;
        // Null results and results of five characters or fewer skip parsing and are forwarded
        // unchanged.
        if(result != null && result.length() > 5) {
            try {
                Log.d("WeatherTask", result);

                JSONObject object;
                image_code = getWeatherInfo(result, "icon");

                object = new JSONObject();
                JSONObject jo = new JSONObject(result);

                weather = getWeatherInfo(result, "main");

                // Without a weather description the listener is not notified
                if (weather == null) return;

                // Example: a main.temp of 293.65 becomes 20.5, rounds to 21, and gives "21°c".
                cur_temp = getTemprature("temp", jo);

                object.put("weather", weather);
                object.put("current_temp", cur_temp);
                object.put("image_code", image_code);
                if (image_code != null)
                    object.put("image_str", "iconNotFound");

                data = object.toString();

                final_result_data = data;

            }catch(Exception ex){
                ex.printStackTrace();
            }
        }

        if(wListener != null){
            wListener.onPostExecuteConcluded(final_result_data);
        }
    }

    // METHODS

    public String getWeatherDataFromAPI(String api_call_url){
        HttpURLConnection con = null ;
        InputStream is = null;
        try {
            con = (HttpURLConnection) ( new URL(api_call_url)).openConnection();
            con.setRequestMethod("GET");
            con.setConnectTimeout(5000);
            con.setDoInput(true);
            con.connect();

            // Each line gets CRLF appended, so the returned text ends with a line break, which
            // JSON parsing treats as whitespace.
            StringBuffer buffer = new StringBuffer();
            is = con.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line = null;
            while (  (line = br.readLine()) != null )
                buffer.append(line + "\r\n");

            is.close();
            con.disconnect();
            return buffer.toString();
        }
        catch(Throwable t) {
            // Any failure while connecting or reading ends in a null return.
            t.printStackTrace();
        }
        finally {
            // Either reference may still be null if opening failed, and the empty catches absorb
            // that; on success these repeat the earlier close and disconnect.
            try {is.close();} catch(Throwable t) {}
            try {con.disconnect();} catch(Throwable t) {}
        }

        return null;

    }

    /**
     * Parses weather_str afresh on each call and returns null for null input, a missing or null
     * "weather" entry, an empty array, or a JSONException on the first entry. If a later entry
     * lacks key, the value from an earlier entry is kept.
     */
    public String getWeatherInfo(String weather_str, String key){

        String weatherData = null;

        if (weather_str != null) {
            try {
                JSONObject object = new JSONObject(weather_str);

                if( object.isNull("weather") )
                    return null;

                JSONArray array = (JSONArray) object.get("weather");

                // The last entry of the array wins
                for(int i=0;i<array.length();i++) {
                    JSONObject r = (JSONObject) array.get(i);

                    weatherData = (String) r.get(key);

                }

            }catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return weatherData;
    }

    public String getTemprature(String temp_type, JSONObject object){
        String tempData = null;
        try {
            // A missing "main" object or temp_type field throws JSONException, which is caught, so
            // the result is null.
            JSONObject main = (JSONObject) object.get("main");

            // Kelvin to Celsius
            Double temp = main.getDouble(temp_type);
            temp = temp - 273.15;
            temp = (double) Math.round(temp);

            if (temp_type == "temp") {
                tempData = String.format("%.0f", temp) + "°";
            } else {
                tempData = String.format("%.0f", temp) + "°";
            }

            tempData += "c";
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return tempData;
    }

    /**
     * Joins the top-level "name" with sys.country as "name, country"; returns null if either is
     * missing.
     */
    public String getLocation(JSONObject object) {

        String locationData = null;

        try {
            JSONObject location = (JSONObject) object.get("sys");

            String name = object.getString("name");
            String country = location.getString("country");

            locationData = name + ", " + country;

        }catch (JSONException e) {
            e.printStackTrace();
        }
        return locationData;
    }
}
