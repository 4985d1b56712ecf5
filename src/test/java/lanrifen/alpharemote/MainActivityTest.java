/*
 * Drives MainActivity in Robolectric, where ShadowConsumerIrManager stands in for the IR emitter
 * and records each transmit in the static TRANSMITS list, and compares those records with strings
 * built by sent from the expected frames. Each test starts with an empty list and leaves the
 * emitter property unset, so neither sends nor emitter settings carry over to the next test.
 * Start.settle runs the main looper and drains the AsyncTask queue, so assertions see finished
 * sends.
 */
package lanrifen.alpharemote;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static android.view.WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE;
import static android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
import static android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
import static lanrifen.alpharemote.ShadowConsumerIrManager.TRANSMITS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    // The header, then the code's nine digits Manchester-encoded ('0' as "01", '1' as "10").
    private static final String RUN = "10000010" + "010110010110010101"; // 72 = 001001000
    /**
     * Each digit maps to two characters, so 218 = 011011010 becomes 01 10 10 01 10 10 01 10 01
     * after the header.
     */
    private static final String ROLL = "10000010" + "011010011010011001"; // 218 = 011011010
    private static final String BACK = "10000010" + "100101010110011001"; // 266 = 100001010
    private static final String H = "10000010" + "100101011010010101"; // 280 = 100011000
    private static final String I = "10000010" + "010110011010010101"; // 88 = 001011000

    /** What the emitter gets for a frame: each run of equal digits lasts 570 µs a digit, at 38 kHz. */
    private static String sent(String frame) {
        List<Integer> times = new ArrayList<>();
        // The pattern splits between two characters that differ: the lookbehind captures the
        // previous character and the lookahead rejects a repeat of it, so "1000001" splits into
        // "1", "00000" and "1", giving 570, 2850 and 570.
        for (String run : frame.split("(?<=(.))(?!\\1)")) {
            times.add(run.length() * 570);
        }
        // List.toString yields "[570, 2850, ...]", the same form as Arrays.toString in the
        // shadow's transmit, so the strings compare equal.
        return "38000 " + times;
    }

    private static MainActivity start() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets any work queued during startup finish before the test acts.
        Start.settle();
        return activity;
    }

    @Before
    public void clearTransmits() {
        // TRANSMITS is static and outlives each test, so it must be emptied first.
        TRANSMITS.clear();
    }

    @After
    public void defaultEmitter() {
        // With the property unset, the shadow falls back to its default range of 30000-60000 Hz.
        System.clearProperty("alpharemote.emitter");
    }

    @Test
    public void startShowsThePlaceholderWithTheCursorAfterIt() throws InterruptedException {
        MainActivity activity = start();
        EditText field = activity.findViewById(R.id.editText);
        assertEquals("A", field.getText().toString());
        // The caret sits after the placeholder, so inserting at the selection start puts new text
        // behind the "A".
        assertEquals(1, field.getSelectionStart());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(activity.isFinishing());
        assertTrue(TRANSMITS.isEmpty());
    }

    @Test
    public void withoutAnEmitterFor38KHzOrAnInfraredServiceAnErrorDialogFinishesTheActivity() throws InterruptedException {
        System.setProperty("alpharemote.emitter", "none");
        MainActivity activity = start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.error_noBlaster), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.error_noBlaster_text), shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());

        // An emitter exists here, but its range starts above the 38 kHz carrier that sent assumes,
        // so it should still fail.
        System.setProperty("alpharemote.emitter", "40000-60000");
        activity = start();
        // Dismissing the dialog without pressing its button must finish the activity as well.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());

        // A phone without the infrared service. Robolectric's activities share the application's context.
        ((ShadowContextImpl) Shadow.extract(RuntimeEnvironment.getApplication().getBaseContext())).removeSystemService(Context.CONSUMER_IR_SERVICE);
        activity = start();
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void commandButtonsSendTheirNineDigitFrameAtOnce() throws InterruptedException {
        MainActivity activity = start();
        activity.findViewById(R.id.btn_run).performClick();
        activity.findViewById(R.id.btn_roll).performClick();
        // No settle is needed between the clicks, since both frames are already recorded when
        // performClick returns.
        assertEquals(List.of(sent(RUN), sent(ROLL)), TRANSMITS);
    }

    @Test
    public void typedCharactersAreSentUpperCasedAndTheFieldGoesBackToThePlaceholder() throws InterruptedException {
        EditText field = start().findViewById(R.id.editText);
        // 'h' and 'i' are expected as upper-case H and I, and '@' as nothing, because only two
        // frames appear at the end.
        for (char key : "h@i".toCharArray()) {
            field.getText().insert(field.getSelectionStart(), String.valueOf(key));
            Start.settle();
            assertEquals("A", field.getText().toString());
        }
        assertEquals(List.of(sent(H), sent(I)), TRANSMITS);
    }

    @Test
    public void eachCharacterAfterTheFirstWaits300MillisecondsBeforeItIsSent() throws InterruptedException {
        EditText field = start().findViewById(R.id.editText);
        long edit = System.nanoTime();
        // Both characters arrive in one edit, so the second has to wait its turn behind the first.
        field.append("HI");
        while (TRANSMITS.size() < 2) {
            Thread.sleep(5);
            ShadowLooper.idleMainLooper();
        }
        // The time is measured from before the edit, so it includes the delay before the second
        // character.
        assertTrue(System.nanoTime() - edit >= 300_000_000L);
        // Lets any remaining work finish before the next test clears TRANSMITS.
        Start.settle();
    }

    @Test
    public void deletingThePlaceholderSendsBackOnce() throws InterruptedException {
        EditText field = start().findViewById(R.id.editText);
        // Restoring the placeholder afterwards must not count as a second edit, since BACK is
        // expected only once.
        field.getText().delete(0, 1);
        Start.settle();
        assertEquals(List.of(sent(BACK)), TRANSMITS);
        assertEquals("A", field.getText().toString());
    }

    @Test
    public void theTextDialogSendsItsTextOnOkAndNothingOnCancel() throws InterruptedException {
        MainActivity activity = start();
        for (int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            activity.findViewById(R.id.btn_text).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            Start.find(dialog.getWindow().getDecorView(), EditText.class, null).setText("hi");
            dialog.getButton(button).performClick();
            Start.settle();
        }
        assertEquals(List.of(sent(H), sent(I)), TRANSMITS);
    }

    @Test
    public void theKeyboardButtonKeepsTheSoftKeyboardVisible() throws InterruptedException {
        MainActivity activity = start();
        // Starting from hidden shows that the button itself changed the state.
        activity.getWindow().setSoftInputMode(SOFT_INPUT_STATE_HIDDEN);
        activity.findViewById(R.id.btn_keyboard).performClick();
        // The mask keeps only the state bits and drops the adjust bits that share softInputMode.
        assertEquals(SOFT_INPUT_STATE_ALWAYS_VISIBLE, activity.getWindow().getAttributes().softInputMode & SOFT_INPUT_MASK_STATE);
    }
}
