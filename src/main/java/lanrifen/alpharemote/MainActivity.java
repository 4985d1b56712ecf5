/*
 * Turns presses on an on-screen remote, and text typed into a field, into infrared signals sent
 * through ConsumerIrManager at 38000 Hz. Each button is bound to one fixed command value. Typed
 * text is read by a background UpdateTask, which looks up each character in Codes.CHARACTERS and
 * passes each code back to the UI thread. On the UI thread, sendCode builds the bit string,
 * Manchester-codes it and turns runs of equal bits into a timing pattern. The edit field keeps a
 * one-character placeholder, "A", so that everything after it is new input and deleting it means
 * backspace. The updateTask field allows only one send of typed text at a time.
 */
package lanrifen.alpharemote;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.ConsumerIrManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends AppCompatActivity {

    /**
     * Each match is a maximal run of one repeated character. Group 2 captures a character and \2*
     * extends the match over its repeats, so "1000" gives "1" and then "000". The built codes
     * contain only 0 and 1, so the excluded '.' never occurs.
     */
    private static final Pattern REPEATING_PATTERN = Pattern.compile("(([^.])\\2*)");
    private EditText editText;
    private ConsumerIrManager cir;
    /**
     * Non-null while typed text is being sent. updateEditText ignores every call until the task's
     * completion runnable clears it.
     */
    private UpdateTask updateTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Check for blaster
        cir = (ConsumerIrManager) getSystemService(Context.CONSUMER_IR_SERVICE);
        // Transmitting needs an emitter whose carrier range includes 38000 Hz, the frequency
        // sendCode always uses. A phone without the infrared service has no manager at all.
        boolean has38KHz = cir != null && cir.hasIrEmitter();
        Log.i("MainActivity", "Has emitter = " + has38KHz);
        // Carrier ranges are searched only when an emitter exists. The flag is reset first, so it
        // ends true only if some range holds 38000 Hz.
        if (has38KHz) {
            has38KHz = false;
            for (ConsumerIrManager.CarrierFrequencyRange range : cir.getCarrierFrequencies()) {
                Log.i("MainActivity", "Frequency range = " + range.getMinFrequency() + "-" + range.getMaxFrequency() + " Hz");
                if ((38000 >= range.getMinFrequency()) && (38000 <= range.getMaxFrequency())) {
                    has38KHz = true;
                    break;
                }
            }

            if (!has38KHz) {
                Log.e("MainActivity", "No range containing 38 KHz found");
            }
        }
        // The button and any dismissal both finish the activity, and setCancelable(false) stops
        // back presses and outside taps from closing the dialog. onCreate still goes on to wire up
        // the views while the dialog is shown.
        if (!has38KHz) {
            Log.e("MainActivity", "No valid emitter found");

            new AlertDialog.Builder(this).setTitle(R.string.error_noBlaster).setMessage(R.string.error_noBlaster_text).setPositiveButton(R.string.error_noBlaster_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MainActivity.this.finish();
                }
            }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    MainActivity.this.finish();
                }
            }).setCancelable(false).show();
        }

        (editText = findViewById(R.id.editText)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit calls this, including the placeholder resets the activity makes
                // itself. The call does nothing while a task is already running.
                updateEditText(null);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Do nothing
            }
        });

        // Each remote button sends its single fixed command value on click, through
        // ButtonListener.
        findViewById(R.id.btn_program).setOnClickListener(new ButtonListener(this, Codes.PROGRAM));
        findViewById(R.id.btn_run).setOnClickListener(new ButtonListener(this, Codes.RUN));
        findViewById(R.id.btn_onOff).setOnClickListener(new ButtonListener(this, Codes.ON_OFF));
        findViewById(R.id.btn_sound).setOnClickListener(new ButtonListener(this, Codes.SOUND));

        findViewById(R.id.btn_append).setOnClickListener(new ButtonListener(this, Codes.APPEND));
        findViewById(R.id.btn_cursor).setOnClickListener(new ButtonListener(this, Codes.CURSOR));
        findViewById(R.id.btn_special).setOnClickListener(new ButtonListener(this, Codes.SPECIAL));
        findViewById(R.id.btn_font).setOnClickListener(new ButtonListener(this, Codes.FONT));
        findViewById(R.id.btn_width).setOnClickListener(new ButtonListener(this, Codes.WIDTH));
        findViewById(R.id.btn_color).setOnClickListener(new ButtonListener(this, Codes.COLOR));
        findViewById(R.id.btn_roll).setOnClickListener(new ButtonListener(this, Codes.ROLL));
        findViewById(R.id.btn_wipe).setOnClickListener(new ButtonListener(this, Codes.WIPE));
        findViewById(R.id.btn_scroll).setOnClickListener(new ButtonListener(this, Codes.SCROLL));
        findViewById(R.id.btn_flash).setOnClickListener(new ButtonListener(this, Codes.FLASH));
        findViewById(R.id.btn_hold).setOnClickListener(new ButtonListener(this, Codes.HOLD));
        findViewById(R.id.btn_rotate).setOnClickListener(new ButtonListener(this, Codes.ROTATE));
        findViewById(R.id.btn_auto).setOnClickListener(new ButtonListener(this, Codes.AUTO));
        findViewById(R.id.btn_speed).setOnClickListener(new ButtonListener(this, Codes.SPEED));
        findViewById(R.id.btn_time).setOnClickListener(new ButtonListener(this, Codes.TIME));
        findViewById(R.id.btn_dot).setOnClickListener(new ButtonListener(this, Codes.DOT));
        findViewById(R.id.btn_select).setOnClickListener(new ButtonListener(this, Codes.SELECT));
        findViewById(R.id.btn_insert).setOnClickListener(new ButtonListener(this, Codes.INSERT));
        findViewById(R.id.btn_back).setOnClickListener(new ButtonListener(this, Codes.BACK));
        findViewById(R.id.btn_adv).setOnClickListener(new ButtonListener(this, Codes.ADV));
        findViewById(R.id.btn_delete).setOnClickListener(new ButtonListener(this, Codes.DELETE));
        findViewById(R.id.btn_keyboard).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Applies the same soft-input mode that onCreate sets at its end, asking for the
                // keyboard to stay visible.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });
        findViewById(R.id.btn_text).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog lets text, including line breaks, be written in full before any of it
                // is added to editText and sent.
                final EditText dialogEditText = new EditText(MainActivity.this);
                dialogEditText.setSingleLine(false);
                // With no enter action, the Enter key inserts a line break instead of triggering
                // an editor action.
                dialogEditText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                FrameLayout container = new FrameLayout(MainActivity.this);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                int margin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
                params.topMargin = margin;
                params.rightMargin = margin;
                params.leftMargin = margin;
                dialogEditText.setLayoutParams(params);
                container.addView(dialogEditText);
                AlertDialog dialog = new AlertDialog.Builder(MainActivity.this).setTitle(R.string.btn_text).setView(container).setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Appending fires onTextChanged synchronously. The new characters after
                        // the placeholder therefore go out through updateEditText as this line
                        // runs, provided no send is already under way.
                        editText.setText(editText.getText().toString() + dialogEditText.getText().toString());
                        final ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setMessage(getString(R.string.text_sending));
                        progressDialog.setCancelable(false);
                        updateEditText(new Runnable() {

                            @Override
                            public void run() {
                                progressDialog.dismiss();
                            }
                        });
                    }
                }).setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing
                    }
                }).create();
                // Asks for the keyboard to appear as soon as the dialog opens.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                dialog.show();
            }
        });



        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        editText.requestFocus(EditText.FOCUS_DOWN);
        // Restores the placeholder with the cursor after it. setText also fires onTextChanged,
        // which starts a task that sends nothing, because only the placeholder is present.
        editText.setText("A");
        editText.setSelection(1);
    }

    /**
     * Pauses the background thread for 300 ms between characters. An interrupt is rethrown
     * unchecked, which ends the task's background work with an exception.
     */
    private static void sleep() {
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Starts at most one UpdateTask; while updateTask is set, calls return at once and their
     * callback is never run. The task receives a snapshot of the current text. Its completion
     * runnable restores the placeholder, runs callback and then clears updateTask.
     */
    private void updateEditText(final Runnable callback) {
        if (updateTask != null) {
            return;
        }
        updateTask = new UpdateTask(this);
        updateTask.execute(editText.getText().toString(), new Runnable() {

            @Override
            public void run() {
                // This reset fires onTextChanged, but updateTask is still set, so that call
                // returns. Clearing the field only afterwards stops the reset from starting
                // another task. Anything typed while the task ran is overwritten here without
                // being sent.
                editText.setText("A");
                editText.setSelection(1);
                if (callback != null) {
                    callback.run();
                }
                updateTask = null;
            }
        });
    }

    /**
     * Worked example for RUN, 72: binary 1001000, padded to 001001000, Manchester-coded to
     * 010110010110010101, giving 10000010010110010110010101. Its runs are 1, 00000, 1, 00, 1, 0,
     * 11, 00 and so on. One digit lasts 570 after rounding, so the pattern starts 570, 2850, 570,
     * 1140.
     */
    private void sendCode(int c) {
        String code = Codes.CODE_HEADER + manchester(String.format("%9s", Integer.toBinaryString(c)).replace(' ', '0'));
        Log.d("MainActivity", "Binary code for " + c + " = " + code);
        List<Integer> times = new LinkedList<>();
        // Equal digits merge across the header boundary: the header's final 0 and a leading 0 of
        // the coded command form a single run. Because the header starts with 1, the list
        // alternates on and off times starting with on, which is the order transmit expects.
        Matcher m = REPEATING_PATTERN.matcher(code);
        while(m.find()) {
            // Duration of each run of equal bits
            times.add(Math.round(m.group(0).length()*580*0.98275864f));
        }
        int[] timeArray = new int[times.size()];
        int i = 0;
        for(int t : times) {
            timeArray[i++] = t;
        }
        Log.d("MainActivity", "Final array = " + Arrays.toString(timeArray));
        // ConsumerIrManager.transmit takes the carrier in Hz and the pattern in microseconds. It
        // runs on the thread that called sendCode, and both callers, a click and onProgressUpdate,
        // run on the UI thread.
        cir.transmit(38000, timeArray);
    }

    /**
     * Replaces each digit with two: 0 becomes 01 and 1 becomes 10. The output is twice as long as
     * the input, and no run inside it is longer than two digits.
     */
    private String manchester(String input) {
        StringBuilder ret = new StringBuilder();
        for(int i = 0; i < input.length(); i++) {
            if (input.charAt(i) == '0') {
                ret.append('0');
                ret.append('1');
            } else {
                ret.append('1');
                ret.append('0');
            }
        }
        return ret.toString();
    }

    /**
     * Keeps one command value and sends it through the activity on every click of the view it is
     * attached to.
     */
    private static class ButtonListener implements View.OnClickListener {

        private MainActivity activity;
        private final int code;

        public ButtonListener(MainActivity activity, int code) {
            this.activity = activity;
            this.code = code;
        }

        @Override
        public void onClick(View v) {
            activity.sendCode(code);
        }
    }

    /**
     * Runs the character loop off the UI thread, so the pauses do not freeze the screen.
     * publishProgress carries each code back to onProgressUpdate on the UI thread. The runnable
     * passed as the second parameter becomes the result and is run in onPostExecute.
     */
    private static class UpdateTask extends AsyncTask<Object, Integer, Runnable> {

        private final MainActivity activity;

        public UpdateTask(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        protected Runnable doInBackground(Object... params) {
            String text = (String)params[0];
            // An empty snapshot means the placeholder was deleted, so BACK is sent once. A
            // snapshot of length 1 holds only the placeholder and sends nothing.
            if (text.length() == 0)
                publishProgress(Codes.BACK, 100);
            else if (text.length() >= 2) {
                for (int i = 1, tl = text.length(); i < tl; i++) {
                    char ch = Character.toUpperCase(text.charAt(i));
                    Log.d("MainActivity", "Character = " + ch);
                    Integer code = Codes.CHARACTERS.get(ch);
                    if (code != null) {
                        // There is no pause before the character after the placeholder. Later
                        // characters pause before being sent, except when the character has no
                        // code, in which case neither a send nor a pause happens.
                        if (i > 1) {
                            sleep();
                        }
                        publishProgress(code, (int) (((double)i / tl) * 100));
                    }
                }
            }

            return (Runnable)params[1];
        }

        @Override
        protected void onPostExecute(Runnable result) {
            // The result can be null only if a caller passes null. updateEditText always passes
            // its own runnable.
            if(result != null) result.run();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Sends each published code in the order it was published.
            activity.sendCode(values[0]);
        }
    }
}
