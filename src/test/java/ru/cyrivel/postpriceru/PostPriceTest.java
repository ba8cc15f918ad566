/*
 * Drives both app screens in Robolectric against a local price server, which
 * Start.startPriceServer launches before each test and publishes through the api.russia and
 * api.international system properties. Tests reach the screens' views through MainActivity's and
 * Main2Activity's static fields once setup() has run. A send is a click followed by awaitReply,
 * which polls the main looper until the button is enabled again. Tests that call relayInTwoPieces
 * do so before building the activity, so the app reaches the server through that relay instead.
 */
package ru.cyrivel.postpriceru;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.Calendar;

/** One test a job of the app, against the price server stand-in of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class PostPriceTest {
    /**
     * Matches what the server's format() writes, two decimals with Locale.ROOT; for example, 126
     * becomes "126.00". A price of 0 is sent as "0", and the tests expect the screen to show it as
     * "–".
     */
    private static final String PRICE = "\\d+\\.\\d\\d";
    private HttpServer server;
    /**
     * Set only by relayInTwoPieces and null otherwise, which is why stopPriceServer checks it
     * before stopping.
     */
    private HttpServer relay;

    @Before
    public void startPriceServer() throws Exception {
        // A fresh server on a free port per test; this also rewrites both properties, so a relay
        // address left by an earlier test is replaced.
        server = Start.startPriceServer();
    }

    @After
    public void stopPriceServer() {
        // stop(0) closes at once without waiting for exchanges still in progress.
        server.stop(0);
        if (relay != null) {
            relay.stop(0);
        }
    }

    @Test
    public void startActivatesAnalyticsAndShowsTodayAndTheSavedIndices() {
        // commit() writes synchronously, so the indices are stored before onCreate runs;
        // "mysettings" with keys from and to is the same file the send test reads back.
        RuntimeEnvironment.getApplication().getSharedPreferences("mysettings", Context.MODE_PRIVATE).edit()
                .putString("from", "101000").putString("to", "190000").commit();
        buildActivity(MainActivity.class).setup();

        // Index 0 must be the activation and index 1 the resume, so activation has to be logged
        // before the resumed callback fires.
        assertTrue(RuntimeEnvironment.getApplication() instanceof AppMetrica);
        assertEquals("activated with API key YOUR_APPMETRICA_API_KEY", ShadowLog.getLogsForTag("AppMetrica").get(0).msg);
        assertEquals("resumed MainActivity", ShadowLog.getLogsForTag("AppMetrica").get(1).msg);
        Calendar today = Calendar.getInstance();
        // Calendar.MONTH counts from 0, hence the +1, and no part is zero-padded; for example, 5
        // June 2027 is expected as "5.6.2027".
        assertEquals(today.get(Calendar.DAY_OF_MONTH) + "." + (today.get(Calendar.MONTH) + 1) + "." + today.get(Calendar.YEAR),
                MainActivity.DateSend.getText().toString());
        assertEquals("101000", MainActivity.Index_from.getText().toString());
        assertEquals("190000", MainActivity.Index_to.getText().toString());
    }

    @Test
    public void sendShowsTheRouteAndPricesAndSavesTheIndices() throws Exception {
        // The reply body now arrives in two writes 200 ms apart instead of one, and the assertions
        // below still expect the full reply.
        relayInTwoPieces("api.russia");
        buildActivity(MainActivity.class).setup();
        fill("101000", "190000", "250", "1000");
        MainActivity.ButtonSend.performClick();
        // Checked straight after the click, before awaitReply lets the looper run the reply
        // handling.
        assertFalse(MainActivity.ButtonSend.isEnabled());
        assertEquals(View.VISIBLE, MainActivity.Loading.getVisibility());
        awaitReply(MainActivity.ButtonSend);

        // The server names 101000 МОСКВА and 190000 САНКТ-ПЕТЕРБУРГ, and the test expects the two
        // joined by an en dash.
        assertEquals("МОСКВА–САНКТ-ПЕТЕРБУРГ", MainActivity.Result_localities.getText().toString());
        assertEquals(View.VISIBLE, MainActivity.Result_localities.getVisibility());
        // Letters go up to 100 g: the server prices them 0.
        assertEquals("–", MainActivity.Result_simple_letter.getText().toString());
        // reg_parcel at 250 g: 90 + (249 / 20) * 3 = 90 + 12 * 3 = 126, then times the period
        // factor (1.1 from 15 June) and the VAT factor.
        assertTrue(MainActivity.Result_reg_parcel.getText().toString().matches(PRICE));
        // At 250 g the three plain letter kinds are over their 100 g limit and come back as "0".
        // Every other kind is priced.
        for (TextView price : domesticPrices()) {
            assertTrue(price.getText().toString().matches(PRICE + "|–"));
        }
        // Cash on delivery is unchecked here, so the amount stays hidden even though a value of
        // 1000 is declared.
        assertEquals(View.GONE, MainActivity.Result_cod.getVisibility());
        assertTrue(MainActivity.ButtonSend.isEnabled());
        assertEquals(View.GONE, MainActivity.Loading.getVisibility());
        SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("mysettings", Context.MODE_PRIVATE);
        assertEquals("101000", settings.getString("from", null));
        assertEquals("190000", settings.getString("to", null));
    }

    @Test
    public void cashOnDeliveryShowsItsAmountOnlyWhenAValueIsDeclared() throws Exception {
        buildActivity(MainActivity.class).setup();
        fill("101000", "190000", "250", "1000");
        // The server's cod: 1000 + max(30, 1000 * 0.02 = 20) = 1030, formatted as "1030.00".
        MainActivity.Cod.setChecked(true);
        send(MainActivity.ButtonSend);

        assertEquals(View.VISIBLE, MainActivity.Result_cod.getVisibility());
        assertEquals("Наложенный платеж при получении (включая комиссию): 1030.00", MainActivity.Result_cod.getText().toString());
        // With cash on delivery on, the test expects the kinds without a declared value to be
        // dashed, while val_parcel keeps its price.
        for (TextView dashed : new TextView[] {MainActivity.Result_simple_letter, MainActivity.Result_reg_letter,
                MainActivity.Result_letter_reg_1class, MainActivity.Result_simple_parcel, MainActivity.Result_reg_parcel,
                MainActivity.Result_reg_parcel1class}) {
            assertEquals("–", dashed.getText().toString());
        }
        assertTrue(MainActivity.Result_val_parcel.getText().toString().matches(PRICE));

        // An empty value gives valuation 0 on the server, so cod is 0. Cod stays checked, yet the
        // amount is expected to hide and reg_parcel to be priced again.
        MainActivity.Valuation.setText("");
        send(MainActivity.ButtonSend);
        assertEquals(View.GONE, MainActivity.Result_cod.getVisibility());
        assertTrue(MainActivity.Result_reg_parcel.getText().toString().matches(PRICE));
    }

    @Test
    public void eachRefusalShowsItsToastAndDashesEveryPrice() throws Exception {
        buildActivity(MainActivity.class).setup();
        // Regions 101 and 690 differ by 589, and 589 / 150 = 3, so the zone is 1 + 0.15 * 3 =
        // 1.45. pkg_1class at 1000 g is 250 + (999 / 500) * 30 = 280, times 1.45 = 406 before the
        // other factors. This priced state is what each refusal must clear.
        fill("101000", "690000", "1000", "1000");
        MainActivity.Cod.setChecked(true);
        send(MainActivity.ButtonSend);
        assertTrue(MainActivity.Result_pkg_1class.getText().toString().matches(PRICE));
        assertEquals(View.VISIBLE, MainActivity.Result_cod.getVisibility());

        // Columns are from, to, mass, value and the expected toast. The server answers, in order:
        // incorrect index1; incorrect index2; forbidden, because 689000 is closed; incorrect mass,
        // because 30000 is over 20000; and error, because "x" makes Double.parseDouble throw.
        String[][] refusals = {
                {"000000", "190000", "250", "", "Неверный индекс отправителя"},
                {"101000", "000000", "250", "", "Неверный индекс получателя"},
                {"101000", "689000", "250", "", "Доставка запрещена"},
                {"101000", "190000", "30000", "", "Масса не должна превышать 20 кг"},
                {"101000", "190000", "250", "x", "Ошибка"}};
        for (String[] refusal : refusals) {
            fill(refusal[0], refusal[1], refusal[2], refusal[3]);
            send(MainActivity.ButtonSend);
            assertEquals(refusal[4], ShadowToast.getTextOfLatestToast());
            for (TextView price : domesticPrices()) {
                assertEquals("–", price.getText().toString());
            }
            // Cod stays checked across all refusals, yet its line is expected to be hidden after
            // each one.
            assertEquals(View.GONE, MainActivity.Result_localities.getVisibility());
            assertEquals(View.GONE, MainActivity.Result_cod.getVisibility());
        }
    }

    @Test
    public void noServerDashesEveryPriceWithoutAToast() throws Exception {
        buildActivity(MainActivity.class).setup();
        // The first send reaches the server. Stopping it then makes the second send fail to
        // connect.
        fill("101000", "190000", "250", "");
        send(MainActivity.ButtonSend);
        server.stop(0);
        send(MainActivity.ButtonSend);

        // The count covers the whole test, so the successful first send must not show a toast
        // either.
        assertEquals(0, ShadowToast.shownToastCount());
        for (TextView price : domesticPrices()) {
            assertEquals("–", price.getText().toString());
        }
        assertTrue(MainActivity.ButtonSend.isEnabled());
    }

    @Test
    public void pickedDateIsShownAndItsDayAndMonthAreSent() throws Exception {
        buildActivity(MainActivity.class).setup();
        fill("101000", "190000", "250", "");
        DatePickerDialog picker = openDatePicker();
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH), picker.getDatePicker().getDayOfMonth());
        // The month argument counts from 0: 5 is June, which is shown as 6.
        pick(picker, 2027, 5, 14);
        assertEquals("14.6.2027", MainActivity.DateSend.getText().toString());
        send(MainActivity.ButtonSend);
        // 14 June gives 614 on the server, below 615, so the period factor is 1 and reg_parcel is
        // 126 before VAT. On 15 June it becomes 126 * 1.1 = 138.6, which holds only if the app
        // sends the month counted from 1.
        String beforeSecondPeriod = MainActivity.Result_reg_parcel.getText().toString();

        picker = openDatePicker();
        // The reopened picker is expected to start on the date picked last, not on today.
        assertEquals(14, picker.getDatePicker().getDayOfMonth());
        assertEquals(5, picker.getDatePicker().getMonth());
        pick(picker, 2027, 5, 15);
        assertEquals("15.6.2027", MainActivity.DateSend.getText().toString());
        send(MainActivity.ButtonSend);
        // The server's second tariff period starts on 15 June.
        assertNotEquals(beforeSecondPeriod, MainActivity.Result_reg_parcel.getText().toString());
    }

    @Test
    public void internationalScreenPricesTheChosenCountry() throws Exception {
        relayInTwoPieces("api.international");
        MainActivity main = buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.international).performClick();
        // Robolectric records the started intent without launching it, so the test builds
        // Main2Activity from that same intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Main2Activity.class.getName(), intent.getComponent().getClassName());
        buildActivity(Main2Activity.class, intent).setup();
        Main2Activity.Spinner_country.setSelection(2);
        // The server knows ГЕРМАНИЯ only under key 276, so the locality check below also tests
        // which key is sent.
        assertEquals("Германия", Main2Activity.Spinner_country.getSelectedItem());
        Main2Activity.Mass.setText("250");
        Main2Activity.Valuation.setText("500");
        Main2Activity.ButtonSend.performClick();
        assertEquals(View.VISIBLE, Main2Activity.Loading.getVisibility());
        awaitReply(Main2Activity.ButtonSend);

        assertEquals("РОССИЯ – ГЕРМАНИЯ", Main2Activity.Result_localities.getText().toString());
        assertEquals(View.VISIBLE, Main2Activity.Result_localities.getVisibility());
        // Simple letters go up to 20 g: the server prices them 0.
        assertEquals("–", Main2Activity.Result_simple_letter.getText().toString());
        // pkg_avia at 250 g: 1300 + (249 / 1000) * 180 = 1300, times zone 1 + 0.3 * (2 - 1) = 1.3
        // gives 1690, plus 500 * 0.04 = 20 gives 1710, then times the VAT factor.
        assertTrue(Main2Activity.Result_pkg_avia.getText().toString().matches(PRICE));
        for (TextView price : internationalPrices()) {
            assertTrue(price.getText().toString().matches(PRICE + "|–"));
        }
        assertEquals(View.GONE, Main2Activity.Loading.getVisibility());

        // 30000 g is over the server's 20000 g ceiling, so it answers "incorrect mass".
        Main2Activity.Mass.setText("30000");
        send(Main2Activity.ButtonSend);
        assertEquals("Масса не должна превышать 20 кг", ShadowToast.getTextOfLatestToast());
        for (TextView price : internationalPrices()) {
            assertEquals("–", price.getText().toString());
        }
        assertEquals(View.GONE, Main2Activity.Result_localities.getVisibility());
        assertTrue(Main2Activity.ButtonSend.isEnabled());
    }

    @Test
    public void domesticButtonOpensMainActivity() {
        Main2Activity international = buildActivity(Main2Activity.class).setup().get();
        international.findViewById(R.id.russia).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(international).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void interstitialAdIsRequestedFifteenSecondsAfterStart() {
        // onCreate alone, which posts the request: setup() moves the clock on by itself.
        buildActivity(MainActivity.class).create();
        // At 14999 ms nothing has run yet; one more millisecond reaches 15000 ms, when loadAd logs
        // "loaded" with the block id.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(14999));
        assertTrue(ShadowLog.getLogsForTag("YandexMobileAds").isEmpty());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("loaded YOUR_AD_BLOCK_ID", ShadowLog.getLogsForTag("YandexMobileAds").get(0).msg);
    }

    @Test
    public void linkLineIsAClickableLink() {
        buildActivity(MainActivity.class).setup();
        Spanned text = (Spanned) MainActivity.Link.getText();
        // Exactly one URLSpan is expected, and LinkMovementMethod is what makes a TextView pass
        // taps on it to that span.
        assertEquals(1, text.getSpans(0, text.length(), URLSpan.class).length);
        assertTrue(MainActivity.Link.getMovementMethod() instanceof LinkMovementMethod);
    }

    /** Points the setting at a relay that passes on the stand-in's reply in two pieces, 200 ms apart. */
    private void relayInTwoPieces(String setting) throws IOException {
        // Reads the server address before overwriting the property below. Calling this twice for
        // one setting would chain one relay behind another.
        String target = System.getProperty(setting);
        // Port 0 takes any free port on the loopback address.
        relay = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        relay.createContext("/", exchange -> {
            byte[] reply;
            // The target already ends in the server path, so only "?" and the app's raw query are
            // appended.
            try (InputStream in = new URL(target + "?" + exchange.getRequestURI().getRawQuery()).openStream()) {
                reply = in.readAllBytes();
            }
            // The full length is declared up front, so the client reads a fixed-length body that
            // arrives in two writes.
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The first half is the floor of length / 2; for example, a 101-byte reply goes
                // out as 50 bytes and then 51.
                out.write(reply, 0, reply.length / 2);
                out.flush();
                Thread.sleep(200);
                out.write(reply, reply.length / 2, reply.length - reply.length / 2);
            } catch (InterruptedException e) {
                // The handler may only throw IOException, so an interrupt during the sleep is
                // wrapped in one.
                throw new IOException(e);
            }
        });
        relay.start();
        // The relay's context "/" matches any path, so the trailing slash is enough.
        System.setProperty(setting, "http://127.0.0.1:" + relay.getAddress().getPort() + "/");
    }

    private static void fill(String from, String to, String mass, String valuation) {
        MainActivity.Index_from.setText(from);
        MainActivity.Index_to.setText(to);
        MainActivity.Mass.setText(mass);
        MainActivity.Valuation.setText(valuation);
    }

    private static void send(Button button) throws InterruptedException {
        button.performClick();
        awaitReply(button);
    }

    /** Runs the main looper until onPostExecute has enabled the button again. */
    private static void awaitReply(Button button) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 s. The sleep gives the request thread time, and
        // idle() runs what it posted to the main thread. If the button never comes back on, the
        // loop just ends and later assertions fail.
        for (int i = 0; i < 500 && !button.isEnabled(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
    }

    private static DatePickerDialog openDatePicker() {
        MainActivity.DateSend.performClick();
        // The dialog is shown on the main looper, so it only exists after idle().
        shadowOf(getMainLooper()).idle();
        return (DatePickerDialog) ShadowDialog.getLatestDialog();
    }

    private static void pick(DatePickerDialog picker, int year, int month, int day) {
        picker.updateDate(year, month, day);
        // Only the positive button delivers the date to the dialog's listener, and the idle that
        // follows lets the screen update.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Thirteen views, one per row of the server's domestic table.
     */
    private static TextView[] domesticPrices() {
        return new TextView[] {MainActivity.Result_simple_letter, MainActivity.Result_reg_letter, MainActivity.Result_val_letter,
                MainActivity.Result_letter_reg_1class, MainActivity.Result_letter_val_1class, MainActivity.Result_simple_parcel,
                MainActivity.Result_reg_parcel, MainActivity.Result_val_parcel, MainActivity.Result_reg_parcel1class,
                MainActivity.Result_val_parcel1class, MainActivity.Result_pkg_1class, MainActivity.Result_pkg_val_1class,
                MainActivity.Result_pkg};
    }

    /**
     * Sixteen views, one per row of the server's international table.
     */
    private static TextView[] internationalPrices() {
        return new TextView[] {Main2Activity.Result_simple_letter, Main2Activity.Result_simple_letter_avia,
                Main2Activity.Result_reg_letter_avia, Main2Activity.Result_val_letter_avia, Main2Activity.Result_simple_parcel,
                Main2Activity.Result_simple_parcel_avia, Main2Activity.Result_reg_parcel_avia, Main2Activity.Result_simple_pocketm,
                Main2Activity.Result_reg_pocketm, Main2Activity.Result_simple_pocketm_avia, Main2Activity.Result_reg_pocketm_avia,
                Main2Activity.Result_simple_smallpackage, Main2Activity.Result_simple_smallpackage_avia,
                Main2Activity.Result_reg_smallpackage_avia, Main2Activity.Result_pkg, Main2Activity.Result_pkg_avia};
    }
}
