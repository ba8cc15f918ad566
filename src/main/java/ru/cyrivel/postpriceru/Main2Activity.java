/*
 * Fetches international postage prices from a web API for the weight, declared value, VAT flag and
 * destination country entered on screen, and shows one price per mail class. onCreate binds the
 * layout's views into static fields, which the send handler and the background task then read, so
 * onCreate must run before either. The send handler builds a GET URL, locks the button, shows the
 * progress bar and starts DownloadTask. That task downloads the reply on a worker thread through
 * downloadContent and convertInputStreamToString. On the UI thread it then fills the price fields
 * from the JSON, or puts dashes in all of them on any error, and always unlocks the button.
 */
package ru.cyrivel.postpriceru;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class Main2Activity extends AppCompatActivity {

    /**
     * Static, so these hold the views of whichever instance last ran onCreate; the task reaches
     * them without a reference to the activity.
     */
    public static Spinner Spinner_country;

    public static TextView Result_localities,
            Result_simple_letter, Result_simple_letter_avia, Result_reg_letter_avia, Result_val_letter_avia,
            Result_simple_parcel, Result_simple_parcel_avia, Result_reg_parcel_avia,
            Result_simple_pocketm, Result_reg_pocketm, Result_simple_pocketm_avia, Result_reg_pocketm_avia,
            Result_simple_smallpackage, Result_simple_smallpackage_avia, Result_reg_smallpackage_avia,
            Result_pkg, Result_pkg_avia;
    public static EditText Mass, Valuation;
    public static CheckBox Nds;

    public static ProgressBar Loading;
    public static Button ButtonSend;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);

        Result_localities = findViewById(R.id.result_localities);
        Result_simple_letter = findViewById(R.id.result_simple_letter);
        Result_simple_letter_avia = findViewById(R.id.result_simple_letter_avia);
        Result_reg_letter_avia = findViewById(R.id.result_reg_letter_avia);
        Result_val_letter_avia = findViewById(R.id.result_val_letter_avia);
        Result_simple_parcel = findViewById(R.id.result_simple_parcel);
        Result_simple_parcel_avia = findViewById(R.id.result_simple_parcel_avia);
        Result_reg_parcel_avia = findViewById(R.id.result_reg_parcel_avia);
        Result_simple_pocketm = findViewById(R.id.result_simple_pocketm);
        Result_reg_pocketm = findViewById(R.id.result_reg_pocketm);
        Result_simple_pocketm_avia = findViewById(R.id.result_simple_pocketm_avia);
        Result_reg_pocketm_avia = findViewById(R.id.result_reg_pocketm_avia);
        Result_simple_smallpackage = findViewById(R.id.result_simple_smallpackage);
        Result_simple_smallpackage_avia = findViewById(R.id.result_simple_smallpackage_avia);
        Result_reg_smallpackage_avia = findViewById(R.id.result_reg_smallpackage_avia);
        Result_pkg = findViewById(R.id.result_pkg);
        Result_pkg_avia = findViewById(R.id.result_pkg_avia);

        Mass = findViewById(R.id.mass);
        Valuation = findViewById(R.id.valuation);
        Nds = findViewById(R.id.nds);

        Loading = findViewById(R.id.loading);
        ButtonSend = findViewById(R.id.buttonSend);
        Spinner_country = findViewById(R.id.spinner);
    }

    /**
     * Starts MainActivity with a plain intent; this activity is not finished, so it stays beneath
     * the new one.
     */
    public void RussianShow (View view) {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    public void onButtonSendInternational(View view) {

        // The spinner position is used directly as an index into countries_keys, so the spinner
        // entries must be listed in the same order as that array.
        Integer country_id = Spinner_country.getSelectedItemPosition();
        String[] countries_keys = getResources().getStringArray(R.array.countries_keys);

        // Disabling the button stops a second request from starting while one is in flight; both
        // the success and the error path of onPostExecute re-enable it.
        ButtonSend.setEnabled(false);
        Loading.setVisibility(View.VISIBLE);

        // The base address can be overridden by a system property; inputs are appended as typed.
        // Example: mass 500, valuation 100, VAT checked and a country key K give
        // "?mass=500&valuation=100&vat=1&country=K".
        String url = System.getProperty("api.international", "https://tariffs.example/engine/international/api.php")+"?mass="+Mass.getText().toString()+
                "&valuation="+Valuation.getText().toString()+
                "&vat="+(Nds.isChecked() ? "1" : "0")+
                "&country="+countries_keys[country_id];

        new DownloadTask().execute(url);
    }

    /**
     * AsyncTask runs doInBackground on a worker thread and onPostExecute on the UI thread, so the
     * network call stays off the UI thread and views are only touched in onPostExecute.
     */
    private class DownloadTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            try {
                // Only the first URL is used; execute is always called with exactly one.
                return downloadContent(urls[0]);
            } catch (IOException e) {
                // This text is not JSON, so a network failure reaches the catch in onPostExecute
                // and ends with every price shown as a dash.
                return "Unable to retrieve data. URL may be invalid.";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // One try covers parsing and every field, so a bad reply leaves no mix of old and new
            // prices: the catch overwrites them all.
            try {
                // Преобразую полученные данные в формат JSON
                JSONObject JSON = new JSONObject(result);
                // A missing key throws JSONException and skips the remaining fields. The catch
                // then overwrites every price and hides this line.
                Result_localities.setText("РОССИЯ – "+JSON.getString("locality_to"));
                // Преобразую простые письма без вложения
                Result_simple_letter.setText(JSON.getString("simple_letter"));
                // Выполняю проверку результата, при наличии отсутствующих значений, меняем цифру на "-"
                if(Result_simple_letter.getText().equals("0")) {
                    Result_simple_letter.setText("–");
                }

                // Преобразую простые письма с вложением по авиа
                Result_simple_letter_avia.setText(JSON.getString("simple_letter_avia"));
                if(Result_simple_letter_avia.getText().equals("0")) {
                    Result_simple_letter_avia.setText("–");
                }
                // Преобразую регистрируемые письма по авиа
                Result_reg_letter_avia.setText(JSON.getString("reg_letter_avia"));
                if(Result_reg_letter_avia.getText().equals("0")) {
                    Result_reg_letter_avia.setText("–");
                }
                // Преобразую ценные письма по авиа
                Result_val_letter_avia.setText(JSON.getString("val_letter_avia"));
                if(Result_val_letter_avia.getText().equals("0")) {
                    Result_val_letter_avia.setText("–");
                }
                // Преобразую письма 1 класса (Посылка) без вложения
                Result_simple_parcel.setText(JSON.getString("simple_parcel"));
                if(Result_simple_parcel.getText().equals("0")) {
                    Result_simple_parcel.setText("–");
                }

                // Преобразую посылки с вложением
                Result_simple_parcel_avia.setText(JSON.getString("simple_parcel_avia"));
                if(Result_simple_parcel_avia.getText().equals("0")) {
                    Result_simple_parcel_avia.setText("–");
                }

                // Преобразую регистрируемые посылки
                Result_reg_parcel_avia.setText(JSON.getString("reg_parcel_avia"));
                if(Result_reg_parcel_avia.getText().equals("0")) {
                    Result_reg_parcel_avia.setText("–");
                }
                // Преобразую простые МБ
                Result_simple_pocketm.setText(JSON.getString("simple_pocketm"));
                if(Result_simple_pocketm.getText().equals("0")) {
                    Result_simple_pocketm.setText("–");
                }
                // Преобразую регистрируемые МБ
                Result_reg_pocketm.setText(JSON.getString("reg_pocketm"));
                if(Result_reg_pocketm.getText().equals("0")) {
                    Result_reg_pocketm.setText("–");
                }
                // Преобразую простые МБ по авиа
                Result_simple_pocketm_avia.setText(JSON.getString("simple_pocketm_avia"));
                if(Result_simple_pocketm_avia.getText().equals("0")) {
                    Result_simple_pocketm_avia.setText("–");
                }
                // Преобразую регистрируемые МБ по авиа
                Result_reg_pocketm_avia.setText(JSON.getString("reg_pocketm_avia"));
                if(Result_reg_pocketm_avia.getText().equals("0")) {
                    Result_reg_pocketm_avia.setText("–");
                }

                // Преобразую простые МШО
                Result_simple_smallpackage.setText(JSON.getString("simple_smallpackage"));
                if(Result_simple_smallpackage.getText().equals("0")) {
                    Result_simple_smallpackage.setText("–");
                }
                // Преобразую простые МШО по авиа
                Result_simple_smallpackage_avia.setText(JSON.getString("simple_smallpackage_avia"));
                if(Result_simple_smallpackage_avia.getText().equals("0")) {
                    Result_simple_smallpackage_avia.setText("–");
                }
                // Преобразую регистрируемые МШО по авиа
                Result_reg_smallpackage_avia.setText(JSON.getString("reg_smallpackage_avia"));
                if(Result_reg_smallpackage_avia.getText().equals("0")) {
                    Result_reg_smallpackage_avia.setText("–");
                }

                // Преобразую простые Бандероли
                Result_pkg.setText(JSON.getString("pkg"));
                if(Result_pkg.getText().equals("0")) {
                    Result_pkg.setText("–");
                }
                // Преобразую простые Бандероли по авиа
                Result_pkg_avia.setText(JSON.getString("pkg_avia"));
                if(Result_pkg_avia.getText().equals("0")) {
                    Result_pkg_avia.setText("–");
                }
                // Показываю направление отправления
                Result_localities.setVisibility(View.VISIBLE);
            }
            catch (Exception e) {
                if(result.trim().equals("incorrect mass")) Toast.makeText(Main2Activity.this, "Масса не должна превышать 20 кг", Toast.LENGTH_LONG).show();

                // Присваиваем переменным прочерк, так как произошла ошибка
                Result_simple_letter.setText("–");
                Result_simple_letter_avia.setText("–");
                Result_reg_letter_avia.setText("–");
                Result_val_letter_avia.setText("–");
                Result_simple_parcel.setText("–");
                Result_simple_parcel_avia.setText("–");
                Result_reg_parcel_avia.setText("–");
                Result_simple_pocketm.setText("–");
                Result_reg_pocketm.setText("–");
                Result_simple_pocketm_avia.setText("–");
                Result_reg_pocketm_avia.setText("–");
                Result_simple_smallpackage.setText("–");
                Result_simple_smallpackage_avia.setText("–");
                Result_reg_smallpackage_avia.setText("–");
                Result_pkg.setText("–");
                Result_pkg_avia.setText("–");
                // Hides the destination line so it cannot show a country from an earlier
                // successful request next to dashed prices.
                Result_localities.setVisibility(View.GONE);
            }

            // Возвращаем кнопку в изначальное состояние для повторного использования
            ButtonSend.setEnabled(true);
            // Скрываем прогресс бар, который был показан во время запроса
            Loading.setVisibility(View.GONE);
        }
    }

    private String downloadContent(String myurl) throws IOException {
        InputStream inputStream = null;
        try {
            URL url = new URL(myurl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // A read stall over 10 s or a connect over 15 s throws a SocketTimeoutException, an
            // IOException, which doInBackground turns into its error text.
            conn.setReadTimeout(10000); /* milliseconds */
            conn.setConnectTimeout(15000); /* milliseconds */
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.connect();
            // The status code is not checked here; for an error status such as 404 or 500,
            // getInputStream throws an IOException, which sends the request down the same error
            // path.
            conn.getResponseCode();
            inputStream = conn.getInputStream();

            // Only the first 2000 characters are kept; a longer reply is cut off, fails to parse
            // as JSON and ends in the dash-filled error display.
            String contentAsString = convertInputStreamToString(inputStream,2000);
            return contentAsString;

        } finally {
            // Closing in finally releases the stream whether reading succeeds or throws; a failed
            // connect leaves it null, hence the check.
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    /**
     * Decodes the stream as UTF-8 into a fixed buffer of length chars.
     */
    public String convertInputStreamToString(InputStream stream, int length) throws IOException, UnsupportedEncodingException {
        Reader reader = null;
        reader = new InputStreamReader(stream, "UTF-8");
        char[] buffer = new char[length];
        // The reply may come in several pieces: read until the buffer is full or the stream ends.
        int read = 0, count;
        // Each read asks only for the space still free (length - read), so the buffer cannot
        // overflow; -1 means end of stream.
        while (read < length && (count = reader.read(buffer, read, length - read)) != -1) {
            read += count;
        }
        return new String(buffer);
    }
}
