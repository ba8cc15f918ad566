/*
 * Computes domestic shipping prices for letters, parcels and packages from a form holding sender
 * and recipient postal codes, weight, declared value, two flags and a send date. A tap on send
 * builds a GET query from the fields and runs it on DownloadTask in the background. onPostExecute
 * then parses the JSON reply into the result TextViews, or maps plain-text error words to toasts.
 * View references and the calendar sit in static fields set by onCreate, which the static
 * DatePickerFragment reads and writes, so onCreate must run before the picker opens. The two
 * postal codes persist in SharedPreferences, and an interstitial ad is loaded 15 seconds after
 * start.
 */
package ru.cyrivel.postpriceru;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.yandex.mobile.ads.AdRequest;
import com.yandex.mobile.ads.InterstitialAd;
import com.yandex.mobile.ads.InterstitialEventListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Static; assigned in onCreate, read there to restore the postal codes and written by
     * onButtonSend to save them.
     */
    private static SharedPreferences mSettings;
    private InterstitialAd mInterstitialAd;
    /**
     * Created with the activity on the main thread; used only for the delayed ad load and cleared
     * in onDestroy.
     */
    private final Handler mAdHandler = new Handler();
    public static final String APP_PREFERENCES = "mysettings";
    /**
     * Keys under which the last entered sender and recipient codes are stored.
     */
    public static final String APP_PREFERENCES_FROM = "from";
    public static final String APP_PREFERENCES_TO = "to";

    /**
     * Created in onCreate at the current time; onDateSet sets it to the picked day and reads the
     * fields back to format DateSend.
     */
    public static Calendar calendar;
    /**
     * Static view references, reassigned on each onCreate, so the nested task and the static
     * fragment can reach them without an activity instance.
     */
    public static EditText Index_from;
    public static EditText Index_to;
    public static EditText Mass;
    public static EditText Valuation;
    public static CheckBox Nds;
    public static CheckBox Oversized;
    public static CheckBox Cod;
    public static ProgressBar Loading;
    public static Button ButtonSend;
    public static Button DateSend;
    public static TextView Link;

    /**
     * Result rows filled by onPostExecute, each with a price string from the reply or a dash.
     */
    public static TextView Result_localities;
    public static TextView Result_simple_letter;
    public static TextView Result_reg_letter;
    public static TextView Result_val_letter;
    public static TextView Result_letter_reg_1class;
    public static TextView Result_letter_val_1class;
    public static TextView Result_simple_parcel;
    public static TextView Result_reg_parcel;
    public static TextView Result_val_parcel;
    public static TextView Result_reg_parcel1class;
    public static TextView Result_val_parcel1class;
    public static TextView Result_pkg_1class;
    public static TextView Result_pkg_val_1class;
    public static TextView Result_pkg;
    public static TextView Result_cod;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

        ButtonSend = findViewById(R.id.buttonSend);
        Index_from = findViewById(R.id.index_from);
        Index_to = findViewById(R.id.index_to);
        Mass = findViewById(R.id.mass);
        Valuation = findViewById(R.id.valuation);
        Nds = findViewById(R.id.nds);
        Oversized = findViewById(R.id.oversized);
        Cod = findViewById(R.id.cod);

        Loading = findViewById(R.id.loading);

        Result_localities = findViewById(R.id.result_localities);
        Result_simple_letter = findViewById(R.id.result_simple_letter);
        Result_reg_letter = findViewById(R.id.result_reg_letter);
        Result_val_letter = findViewById(R.id.result_val_letter);
        Result_letter_reg_1class = findViewById(R.id.result_letter_reg_1class);
        Result_letter_val_1class = findViewById(R.id.result_letter_val_1class);
        Result_simple_parcel = findViewById(R.id.result_simple_parcel);
        Result_reg_parcel = findViewById(R.id.result_reg_parcel);
        Result_val_parcel = findViewById(R.id.result_val_parcel);
        Result_reg_parcel1class = findViewById(R.id.result_reg_parcel1class);
        Result_val_parcel1class = findViewById(R.id.result_val_parcel1class);
        Result_pkg_1class = findViewById(R.id.result_pkg_1class);
        Result_pkg_val_1class = findViewById(R.id.result_pkg_val_1class);
        Result_pkg = findViewById(R.id.result_pkg);
        Result_cod = findViewById(R.id.result_cod);

        DateSend = findViewById(R.id.datesend);

        Link = findViewById(R.id.link);

        // Lets taps on links inside the Link text be followed.
        Link.setMovementMethod(LinkMovementMethod.getInstance());

        calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so the third month reads 2 and is shown as 3.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // Written unpadded as day.month.year; this text is the only place the chosen send date
        // lives, and both onButtonSend and the picker parse it back.
        DateSend.setText(day + "." + month + "." + year);

        // On first launch the keys are absent and the fields keep their layout text.
        if (mSettings.contains(APP_PREFERENCES_FROM)) {
            String index_from = mSettings.getString(APP_PREFERENCES_FROM, "");
            Index_from.setText(index_from);
        }
        if (mSettings.contains(APP_PREFERENCES_TO)) {
            String index_to = mSettings.getString(APP_PREFERENCES_TO, "");
            Index_to.setText(index_to);
        }

        // Creating the InterstitialAd instance
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setBlockId("YOUR_AD_BLOCK_ID");

        // Creating an ad request
        final AdRequest adRequest = new AdRequest.Builder().build();

        // Setting the InterstitialAd listener
        mInterstitialAd.setInterstitialEventListener(new InterstitialEventListener.SimpleInterstitialEventListener() {
            @Override
            public void onInterstitialLoaded() {
                if (mInterstitialAd.isLoaded()) {
                    // nextInt(5) gives 0 to 4 evenly and only 3 triggers show, so about one loaded
                    // ad in five appears; the rest stay loaded but hidden.
                    Random r = new Random();
                    int showRates = 5;
                    int value = r.nextInt(showRates);
                    if (value == showRates - 2) {
                        mInterstitialAd.show();
                    }
                }
            }
        });

        // The request waits 15000 ms after onCreate; showing is decided in the listener above once
        // loading finishes.
        mAdHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Loading an ad
                mInterstitialAd.loadAd(adRequest);
            }
        }, 15000); /* Попытка показать рекламу через 15 сек после запуска */



    }

    @Override
    protected void onDestroy() {
        // A screen left within the 15 s requests no ad.
        mAdHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Opens the date picker, which starts from the date currently shown in DateSend.
     */
    public void DateSendClick(View v) {
        DialogFragment newFragment = new DatePickerFragment();
        newFragment.show(getFragmentManager(), "DateSendClick");
    }
    /**
     * Switches to Main2Activity without passing any extras.
     */
    public void InternationalShow(View v){
        Intent getpriceInternational = new Intent(this, Main2Activity.class);
        startActivity(getpriceInternational);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items to the menu.
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        //noinspection SimplifiableIfStatement
        if (item.getItemId() == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    public void onButtonSend(View view)
    {
        // The button stays disabled until onPostExecute re-enables it on both of its paths, so
        // further taps cannot start another request meanwhile.
        ButtonSend.setEnabled(false);
        Loading.setVisibility(View.VISIBLE);
        String index_from = Index_from.getText().toString();
        String index_to = Index_to.getText().toString();
        String mass = Mass.getText().toString();
        String valuation = Valuation.getText().toString();
        // Each checkbox is sent as the query value "1" or "0".
        String nds;
        if(Nds.isChecked())
            nds = "1";
        else
            nds = "0";
        String oversized;
        if(Oversized.isChecked())
            oversized = "1";
        else
            oversized = "0";

        // c starts at now; if the DateSend text fails to parse, the empty catch leaves it there,
        // so today's day and month are sent.
        Calendar c = Calendar.getInstance();

        String sCurrentDate = DateSend.getText().toString();
        // For parsing, the letter counts are ignored, so unpadded text such as 5.3 followed by a
        // year is read the same as 05.03.
        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
        try {
            Date date = df.parse(sCurrentDate);
            c.setTime(date);
        } catch (Exception ex){
        }
        // Only day and month go into the query; the year is not sent.
        int day = c.get(Calendar.DAY_OF_MONTH);
        int month = c.get(Calendar.MONTH) + 1;

        // The endpoint comes from the system property api.russia when set. Field text is appended
        // as typed, so an empty weight field gives mass= with nothing after it.
        String url = System.getProperty("api.russia", "https://api.example/engine/russia/api.php")+"?from="+index_from+"&to="+index_to+
                "&mass="+mass+"&valuation="+valuation+"&vat="+nds+"&oversized="+oversized+
                "&day="+day+"&month="+month;

        // doInBackground runs off the main thread; onPostExecute runs back on it to touch views.
        new DownloadTask().execute(url);


        // Saved on every tap, before the reply arrives and whether or not the request succeeds.
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putString(APP_PREFERENCES_FROM, index_from);
        editor.putString(APP_PREFERENCES_TO, index_to);
        editor.apply();


    }

    /**
     * Inner, non-static class, so it can use MainActivity.this for toasts.
     */
    private class DownloadTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            try {
                // Only the first URL passed to execute is used.
                return downloadContent(urls[0]);
            } catch (IOException e) {
                // This fixed text is not JSON and matches no server error word, so onPostExecute
                // falls into its catch and only clears the results, without a toast.
                return "Unable to retrieve data. URL may be invalid.";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            try{
                // A non-JSON reply or any missing key throws into the catch below, which
                // overwrites every row already filled here.
                JSONObject json = new JSONObject(result);
                // The two locality names are joined with an en dash.
                Result_localities.setText(json.getString("locality_from") + '–'+ json.getString("locality_to"));
                Result_simple_letter.setText(json.getString("simple_letter"));
                Result_reg_letter.setText(json.getString("reg_letter"));
                Result_val_letter.setText(json.getString("val_letter"));
                Result_letter_reg_1class.setText(json.getString("letter_reg_1class"));
                Result_letter_val_1class.setText(json.getString("letter_val_1class"));
                Result_simple_parcel.setText(json.getString("simple_parcel"));
                Result_reg_parcel.setText(json.getString("reg_parcel"));
                Result_val_parcel.setText(json.getString("val_parcel"));
                Result_reg_parcel1class.setText(json.getString("reg_parcel1class"));
                Result_val_parcel1class.setText(json.getString("val_parcel1class"));
                Result_pkg_1class.setText(json.getString("pkg_1class"));
                Result_pkg_val_1class.setText(json.getString("pkg_val_1class"));
                Result_pkg.setText(json.getString("pkg"));
                Result_cod.setText("Наложенный платеж при получении (включая комиссию): " + json.getString("cod"));
                // A price of exactly "0" is shown as a dash; the cod row is not checked this way.
                if( Result_simple_letter.getText().equals("0"))
                    Result_simple_letter.setText("–");
                if( Result_reg_letter.getText().equals("0"))
                    Result_reg_letter.setText("–");
                if( Result_val_letter.getText().equals("0"))
                    Result_val_letter.setText("–");
                if( Result_letter_reg_1class.getText().equals("0"))
                    Result_letter_reg_1class.setText("–");
                if( Result_letter_val_1class.getText().equals("0"))
                    Result_letter_val_1class.setText("–");
                if( Result_simple_parcel.getText().equals("0"))
                    Result_simple_parcel.setText("–");
                if( Result_reg_parcel.getText().equals("0"))
                    Result_reg_parcel.setText("–");
                if( Result_val_parcel.getText().equals("0"))
                    Result_val_parcel.setText("–");
                if( Result_reg_parcel1class.getText().equals("0"))
                    Result_reg_parcel1class.setText("–");
                if( Result_val_parcel1class.getText().equals("0"))
                    Result_val_parcel1class.setText("–");
                if( Result_pkg_1class.getText().equals("0"))
                    Result_pkg_1class.setText("–");
                if( Result_pkg_val_1class.getText().equals("0"))
                    Result_pkg_val_1class.setText("–");
                if( Result_pkg.getText().equals("0"))
                    Result_pkg.setText("–");
                Result_localities.setVisibility(View.VISIBLE);
                // A cod value that does not parse as a number also throws into the catch. With the
                // box checked and cod above 0, the cod row appears and the simple and registered
                // rows are dashed, while valued rows and packages keep their prices.
                if (Cod.isChecked() && Double.parseDouble(json.getString("cod")) > 0) {
                    Result_cod.setVisibility(View.VISIBLE);
                    Result_simple_letter.setText("–");
                    Result_reg_letter.setText("–");
                    Result_letter_reg_1class.setText("–");
                    Result_simple_parcel.setText("–");
                    Result_reg_parcel.setText("–");
                    Result_reg_parcel1class.setText("–");
                } else {
                    Result_cod.setVisibility(View.GONE);
                }
            } catch (Exception e){
                // trim drops whitespace and the '\0' characters that pad the unfilled part of the
                // 2000-char buffer, so a short reply like forbidden compares equal.
                String error = result.trim();
                if(error.equals("forbidden"))
                    Toast.makeText(MainActivity.this, "Доставка запрещена",
                        Toast.LENGTH_LONG).show();
                else if(error.equals("error"))
                    Toast.makeText(MainActivity.this, "Ошибка",
                            Toast.LENGTH_LONG).show();
                else if(error.equals("incorrect mass"))
                    Toast.makeText(MainActivity.this, "Масса не должна превышать 20 кг",
                            Toast.LENGTH_LONG).show();
                else if(error.equals("incorrect index1"))
                    Toast.makeText(MainActivity.this, "Неверный индекс отправителя",
                            Toast.LENGTH_LONG).show();
                else if(error.equals("incorrect index2"))
                    Toast.makeText(MainActivity.this, "Неверный индекс получателя",
                            Toast.LENGTH_LONG).show();
                // Whatever the cause of the failure, every price row is dashed and the locality
                // and cod rows are hidden.
                Result_simple_letter.setText("–");
                Result_reg_letter.setText("–");
                Result_val_letter.setText("–");
                Result_letter_reg_1class.setText("–");
                Result_letter_val_1class.setText("–");
                Result_simple_parcel.setText("–");
                Result_reg_parcel.setText("–");
                Result_val_parcel.setText("–");
                Result_reg_parcel1class.setText("–");
                Result_val_parcel1class.setText("–");
                Result_pkg_1class.setText("–");
                Result_pkg_val_1class.setText("–");
                Result_pkg.setText("–");
                Result_localities.setVisibility(View.GONE);
                Result_cod.setVisibility(View.GONE);
            }
            // Runs after both branches, so the form can be submitted again.
            ButtonSend.setEnabled(true);
            Loading.setVisibility(View.GONE);
        }
    }
    /**
     * Performs a GET on the given URL and returns the reply body, cut to len characters; an
     * IOException propagates to doInBackground.
     */
    private String downloadContent(String myurl) throws IOException {
        InputStream is = null;
        // Only the first 2000 characters of the response are read.
        int len = 2000;

        try {
            URL url = new URL(myurl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // 10 s read and 15 s connect timeouts; exceeding either throws an IOException, which
            // ends in the fixed message in doInBackground.
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            // Starts the query
            conn.connect();
            // The status code is not used; an error status makes getInputStream throw IOException
            // instead of returning a body.
            conn.getResponseCode();
            is = conn.getInputStream();

            // Convert the InputStream into a string
            String contentAsString = convertInputStreamToString(is, len);
            return contentAsString;

            // Makes sure that the InputStream is closed after the app is
            // finished using it.
        } finally {
            // is stays null when the failure comes before the stream is obtained.
            if (is != null) {
                is.close();
            }
        }
    }
    /**
     * Decodes the stream as UTF-8 into a fixed array of length chars.
     */
    public String convertInputStreamToString(InputStream stream, int length) throws IOException, UnsupportedEncodingException {
        Reader reader = null;
        reader = new InputStreamReader(stream, "UTF-8");
        char[] buffer = new char[length];
        // The reply may come in several pieces: read until the buffer is full or the stream ends.
        int read = 0, count;
        while (read < length && (count = reader.read(buffer, read, length - read)) != -1) {
            read += count;
        }
        // The whole array becomes the string, so a 9-char reply gives a 2000-char string ending in
        // '\0' characters, and a longer reply is cut at 2000.
        return new String(buffer);
    }



    /**
     * Static nested class with no activity reference, so it goes through the static DateSend and
     * calendar fields.
     */
    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Calendar c = Calendar.getInstance();

            // Opens on the date shown in DateSend, falling back to today when the text does not
            // parse.
            String sCurrentDate = DateSend.getText().toString();
            SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
            try {
                Date date = df.parse(sCurrentDate);
                c.setTime(date);
            } catch (Exception ex){
            }
            int year = c.get(Calendar.YEAR);
            // Left zero-based because DatePickerDialog expects months 0 to 11.
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Writes to the shared static calendar; onButtonSend reads the DateSend text, not this
            // calendar.
            calendar.set(year, month, day);
            int setyear = calendar.get(Calendar.YEAR);
            // Adds 1 to turn the zero-based month back into 1 to 12 for the display text.
            int setmonth = calendar.get(Calendar.MONTH) + 1;
            int setday = calendar.get(Calendar.DAY_OF_MONTH);
            DateSend.setText(setday + "." + setmonth + "." + setyear);
        }
    }
}
