package lanrifen.alpharemote;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.CountDownLatch;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, not a test: runs MainActivity in Robolectric with the emitter stand-in, and takes one
 * action a line from standard input: "tap LABEL", "type TEXT", "delete" or "quit". Its main runs
 * it through JUnit, since Robolectric hosts the app only there, and ends the JVM afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Status 1 when the session threw, so a caller can tell.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Waits until the app's pending sends are done: runs the main looper, waits for the AsyncTask
     * queue to drain, then runs the main looper again for the task's results.
     */
    static void settle() throws InterruptedException {
        ShadowLooper.idleMainLooper();
        CountDownLatch drained = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in order, so this runs only after every earlier
        // queued task has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
        drained.await();
        // Delivers the results the finished tasks posted to the main looper.
        ShadowLooper.idleMainLooper();
    }

    /** The first view of that type under view, with that text unless the text is null. */
    static <T extends TextView> T find(View view, Class<T> type, String text) {
        // A view is checked before its children, depth-first in child order. The text match
        // ignores case, so "tap ok" finds "OK".
        if (type.isInstance(view) && (text == null || text.equalsIgnoreCase(((TextView) view).getText().toString()))) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static AlertDialog openDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog may already be dismissed; only a showing one counts.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void session() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView mainField = activity.findViewById(R.id.editText);
        settle();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Starts with "" so the opening screen is printed once. Ends at end of input, "quit", or
        // when the activity finishes.
        for (String line = ""; line != null && !line.equals("quit") && !activity.isFinishing(); line = in.readLine()) {
            AlertDialog dialog = openDialog();
            // Actions go to the showing dialog, otherwise to the activity.
            View screen = (dialog != null ? dialog.getWindow() : activity.getWindow()).getDecorView();
            String[] action = line.split(" ", 2);
            Button button = find(screen, Button.class, action.length == 2 ? action[1] : "");
            EditText field = find(screen, EditText.class, null);
            // Typing goes through an input connection, as a keyboard's would. It is null when the
            // screen has no field.
            InputConnection input = field == null ? null : field.onCreateInputConnection(new EditorInfo());
            if (line.isEmpty()) {
                // The screen as it starts.
            } else if (action[0].equals("tap") && button != null) {
                button.performClick();
            } else if (action[0].equals("type") && action.length == 2 && input != null) {
                for (char key : action[1].toCharArray()) {
                    // Settles after each key so each character is handled before the next one
                    // arrives.
                    input.commitText(String.valueOf(key), 1);
                    settle();
                }
            } else if (line.equals("delete") && input != null) {
                // Removes one character before the cursor, like backspace.
                input.deleteSurroundingText(1, 0);
            } else {
                System.out.println("error: nothing to do for \"" + line + "\"");
                // Skips the status line; the loop still reads the next line.
                continue;
            }
            settle();
            dialog = openDialog();
            System.out.println("field \"" + mainField.getText() + "\", dialog "
                    + (dialog == null ? "none" : "\"" + shadowOf(dialog).getTitle() + "\"")
                    + ", finishing " + activity.isFinishing());
        }
    }
}
