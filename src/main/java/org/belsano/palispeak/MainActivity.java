/*
 * Reads Pali text aloud one syllable at a time using recorded samples, and highlights each
 * syllable as it plays. A button click or menu action sets reading and calls startReading, which
 * transliterates the text, saves it and runs PrepareSyllables in the background. That task splits
 * the text into the parallel lists syllables, starts and lengths, and queues sample loads through
 * addSyl. onPostExecute calls playSyl(0), and each SyllableTimer calls playSyl for the next index
 * until the list ends or cancelled is set. The loading set and the loaded flag hold playback on
 * the current syllable until every requested sample has loaded.
 */
package org.belsano.palispeak;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import unnamed.LogCatBroadcaster;

public class MainActivity extends Activity {

    // some variables
    boolean loaded = false;
    /**
     * reading is true from the first click until doCancel. cancelled is only a request: the split
     * loop and playSyl check it and then stop.
     */
    boolean reading = false;
    boolean cancelled = false;
    Button speak;
    TextView ctext;
    SeekBar speeder;
    EditText textBox;
    /**
     * Each seek bar step adds INCSPEED ms to MINSPEED, so the default step 14 gives 100 + 14*15 =
     * 310 ms per syllable.
     */
    final int MINSPEED = 100;
    final int INCSPEED = 15;
    final int DEFSPEED = 14;
    /**
     * Set in doInBackground as the current music-stream volume divided by its maximum, so it lies
     * between 0 and 1.
     */
    float volume;
    int speed;
    float playbackRate = 1.0f;

    // sound stuff
    SoundPool soundPool;

    int beepId;
    HashMap<String, Integer> pool;
    // ids of the samples whose loads have not completed yet
    HashSet<Integer> loading = new HashSet<Integer>();

    // preferences
    SharedPreferences prefs;

    // spinner animation
    ProgressDialog progressDialog;

    // everything that is not a Pali letter, space or line break
    String notPali = "[^ \na\u0101i\u012bu\u016beokg\u1e45cj\u00f1\u1e6d\u1e0d\u1e47tdnpbmyrl\u1e37vsh\u1e43]";

    /**
     * Holds the lowercased, transliterated text. The screen is reset to it after highlighting, and
     * syllable start offsets are measured in it.
     */
    String input = "";

    /**
     * Parallel per-syllable data: the syllable text, its offset in input, and whether it counts as
     * long. starts can be shorter than the other two lists, and playback stops at starts.size().
     */
    ArrayList<String> syllables;
    ArrayList<Integer> starts;
    ArrayList<Boolean> lengths;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogCatBroadcaster.start(this);

        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.main);
        textBox = findViewById(R.id.text);
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/verajja.ttf");
        textBox.setTypeface(tf);
        // Restores the text saved by the last reading, or the default text on first run.
        textBox.setText(prefs.getString("text", getString(R.string.default_text)));

        ctext = findViewById(R.id.cspeed);
        speeder = findViewById(R.id.speed);
        // The saved seek bar step. It goes through setSpeed so the speed label and playback rate
        // match it before any reading starts.
        int rate = prefs.getInt("speed", DEFSPEED);
        speeder.setProgress(rate);
        setSpeed(rate);
        speeder.setOnSeekBarChangeListener(new SpeedSeekListener());
        speak = findViewById(R.id.speak);
        speak.setOnClickListener(new ReadClickListener());

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Up to 10 samples can sound at once on the music stream. That is the same stream the
        // volume keys control, per the line above.
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        soundPool.setOnLoadCompleteListener(new LoadCompleteListener());

        // The beep is put in loading so that playback also waits for it; addSyl falls back to it
        // for syllables without their own sample.
        beepId = soundPool.load(this, R.raw.syl_beep, 1);
        loading.add(beepId);
        pool = new HashMap<String, Integer>();

        // Get intent, action and MIME type
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // Text shared from another app as plain text replaces the restored text.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
               String incoming = intent.getStringExtra(Intent.EXTRA_TEXT);
               textBox.setText(incoming);
            } 
        }
    }
    
    // refresh speed and text when coming back to the activity
    @Override
    public void onResume(){
        super.onResume();
        // Re-applies the current step, since the pitch setting may have changed in the settings
        // screen. Setting the text to a plain String drops any leftover highlight span.
        setSpeed(speeder.getProgress());
        textBox.setText(textBox.getText().toString());
    }

    // free the samples when the activity goes away
    @Override
    public void onDestroy(){
        super.onDestroy();
        soundPool.release();
    }

    void startReading(){
        // Both callers set reading to true first, so this branch only resets the screen.
        if(!reading) doCancel();
        else {
            // show spinner
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle(R.string.processing);
            progressDialog.setMessage(getString(R.string.wait));
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
            // transliterate input and prepare to cancel
            input = textBox.getText().toString();
            // Lowercasing comes first, so "AA" also becomes ā. For example, "dhamma.m" becomes
            // "dhammaṃ" and "~naa.na" becomes "ñāṇa".
            input = input.toLowerCase().replace("aa", "\u0101")
                .replace("ii", "\u012b").replace("uu", "\u016b").replace("\"n", "\u1e45")
                .replace(".t", "\u1e6d").replace(".d", "\u1e0d").replace(".n", "\u1e47")
                .replace("~n", "\u00f1").replace(".m", "\u1e43").replace(".l", "\u1e37");
            // reset on-screen text in case sth was highlighted
            textBox.setText(input);
            // save for next session
            SharedPreferences.Editor e = prefs.edit();
            e.putString("text", input);
            // commit writes the preferences synchronously, before the background task starts.
            e.commit();
            // The split runs off the UI thread. onPostExecute then starts playback on the UI
            // thread.
            new PrepareSyllables().execute();
        }
    }

    // play a syllable, move cursor in text, set timer for next sylable
    void playSyl(int i){
        // A cancel request is acted on here, at the next scheduled syllable, so it can lag by up
        // to one wait period.
        if(cancelled){ doCancel(); return; }
        if(i >= starts.size()){ doCancel(); return; }
        int wait = speed;
        // check that everything has loaded
        if(loaded) {
            // remove progress animation
            if(progressDialog.isShowing()) progressDialog.dismiss(); 
            // Only syllables with a non-negative recorded offset are played and highlighted; the
            // timer still runs for the others.
            if(starts.get(i) > -1){
                // lengthen long syllables
                if (lengths.get(i) || !prefs.getBoolean("lengthening", true)) wait = wait*2;
                // play and/or highlight syllable
                String syl = syllables.get(i);
                int sId = pool.get(syl);
                // Line breaks are stored with sample id 0, so they play nothing but still take
                // their full wait as a pause.
                if (sId != 0) soundPool.play(sId, volume, volume, 1, 0, playbackRate);
                if (prefs.getBoolean("highlight", true)){
                    Spannable wordToSpan = new SpannableString(input);
                    wordToSpan.setSpan(new ForegroundColorSpan(Color.RED), starts.get(i),
                        starts.get(i) + syllables.get(i).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    textBox.setText(wordToSpan);
                    textBox.setSelection(starts.get(i));
                }
            }
        }
        // if it hasn't finished loading, the same syllable is tried again
        int x = loaded? 1: 0;
        // A countdown interval equal to its duration gives the timer a single finish. If samples
        // are still loading, the same index is scheduled again after the wait.
        new SyllableTimer(wait, wait, i+x).start();
    }

    // stop reading and reset the screen
    void doCancel(){
        if(progressDialog.isShowing()) progressDialog.dismiss();
        // Setting the text back to input removes the red highlight span.
        textBox.setText(input); // reset the screen text
        speak.setText(getString(R.string.speak));
        cancelled = false;
        reading = false;
    }

    // load a syllable onto the pool
    void addSyl(String key){
        // Maps a syllable to a raw resource name. A trailing stop or y is dropped, and the special
        // letters are spelled in ASCII. For example, "bud" becomes syl_bu, "saṃ" becomes syl_sang,
        // and "ṭā" becomes syl_ttaa.
        String syllable = key.replaceAll("[ytdcjkgpb\u1e6d\u1e0d]$", "")
            .replaceAll("[\u1e45\u1e43]", "ng").replace("\u00f1", "ny").replace("\u1e47", "nn")
            .replace("\u1e6d", "tt").replace("\u1e0d", "dd").replace("\u1e37", "ll")
            .replace("\u0101", "aa").replace("\u012b", "ii").replace("\u016b", "uu");
        try {
            // getIdentifier returns 0 when no raw resource has that name, and the syllable then
            // keeps the beep.
            int res = getResources().getIdentifier("syl_" + syllable, "raw", getPackageName());
            // a syllable with no sample of its own plays the beep
            int sid = beepId;
            // A new sample makes other things wait until its load completes. The lock keeps its
            // completion from being handled before its id is added.
            if (res != 0) synchronized (loading) {
                sid = soundPool.load(this, res, 1);
                loading.add(sid);
                // Clearing loaded makes playSyl hold its index until LoadCompleteListener empties
                // the set again.
                loaded = false;
            }
            // The pool is keyed by the Pali spelling, so each distinct syllable is loaded only
            // once while the activity lives.
            pool.put(key, new Integer(sid));
        } catch (Exception e){ pool.put(key, new Integer(beepId));}
    }

    // set speed from seek bar progress
    void setSpeed(int p){
        // For example, p=14 gives speed 310. p*3/4 is integer division, so 14*3/4 = 10, and the
        // rate becomes 2 - 10/10.0 = 1.0x. p=0 gives 2.0x, and p=20 gives 2 - 15/10.0 = 0.5x.
        speed = MINSPEED + (p*INCSPEED);
        if(prefs.getBoolean("pitch", true)){
            playbackRate = (float)(2 - (Math.round(p * 3 / 4) / 10.));
            ctext.setText(speed + " ms/syl (" + playbackRate + "x)");
        } else {
            // With the pitch setting off, only the wait between syllables changes; the samples
            // keep their normal rate.
            playbackRate = 1.0f;
            ctext.setText(speed + " ms/syl");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.bar, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_speak:
                // Same toggle as ReadClickListener: a second press while reading asks for a
                // cancel.
                if(reading) cancelled = true;
                else {
                    reading = true;
                    startReading();
                }
                return true;
            case R.id.action_settings:
                Intent intent = new Intent(this, PaliPrefActivity.class);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    class SpeedSeekListener implements SeekBar.OnSeekBarChangeListener{
        /**
         * Created after the saved step is applied, so it starts from that value. The value is
         * stored only when a drag ends.
         */
        int progress = speeder.getProgress();

        @Override
        public void onProgressChanged(SeekBar seekbar, int progress, boolean fromTouch){
            setSpeed(progress); this.progress = progress;
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekbar){}
        @Override
        public void onStopTrackingTouch(SeekBar seekbar){
            SharedPreferences.Editor e = prefs.edit();
            e.putInt("speed", progress);
            e.commit();
        }
    }

    class ReadClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v){
            if(reading) cancelled = true;
            else {
                reading = true;
                startReading();
            }
        }
    }

    class LoadCompleteListener implements SoundPool.OnLoadCompleteListener {
        @Override
        public void onLoadComplete(SoundPool soundPool, int sampleId, int status){
            // Playback waits until every sample asked for has completed, whatever its status.
            synchronized (loading) {
                loading.remove(sampleId);
                // The set holds the beep and every sample addSyl has loaded but not yet seen
                // complete; loaded becomes true only once it is empty.
                loaded = loading.isEmpty();
            }
        }
    }

    class SyllableTimer extends CountDownTimer {
        // index of the syllable to play when the timer finishes
        private final int index;

        SyllableTimer(long millisInFuture, long countDownInterval, int index){
            super(millisInFuture, countDownInterval);
            this.index = index;
        }

        @Override
        public void onTick(long millisUntilFinished){}

        // check that we haven't run out of syllables
        @Override
        public void onFinish(){
            // if the activity is closing, reset the text
            if(isFinishing()) doCancel();
            else if (index < starts.size()){
                playSyl(index); // play next syllable and start timer
            } else {
                doCancel(); // you are done
            }
        }
    }

    private class PrepareSyllables extends AsyncTask<Void, Integer, Void> {
        @Override
        protected Void doInBackground(Void... params){
            List<String> vowels = Arrays.asList("a", "\u0101", "i", "\u012b", "u", "\u016b", "e", "o");
            // consonants that can be followed by h
            List<String> consonants = Arrays.asList("k", "g", "c", "j", "\u1e6d", "\u1e0d", "t", "d", "p", "b");
            // i walks the stripped source, while j tracks the matching position in the unstripped
            // input used for highlighting.
            int i = 0;

            // first, strip out all the noise
            String source = input.replaceAll(notPali, "");

            // syl collects consonants until a vowel ends the syllable; it is then added and reset
            // to empty.
            String syl = "";

            syllables = new ArrayList<String>();
            starts = new ArrayList<Integer>();
            lengths = new ArrayList<Boolean>();

            // current volume
            AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
            float volumeCurrent = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            float volumeMax = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            volume = (volumeCurrent/volumeMax);

            int j = 0;
            // split into syllables
            while (i < source.length() && !cancelled) {
                String cur = Character.toString(source.charAt(i));
                String next = "";
                String next2 = "";
                if(" ".equals(cur)) {
                    i++;
                    continue;
                }
                if("\n".equals(cur)){
                    // A line break becomes its own long syllable with sample 0, which gives a
                    // silent double-length pause.
                    syllables.add(cur); // doesn't actually play
                    lengths.add(new Boolean(true));
                    pool.put(cur, new Integer(0));
                    i++;
                    // Offsets are recorded only while j is before the last character of input,
                    // which is why starts can end up shorter than syllables.
                    if(j < input.length() - 1){
                        // Finds the syllable in the rest of input and moves j past it, so that a
                        // repeated syllable matches its next occurrence.
                        j = j + input.substring(j).indexOf(syl);
                        starts.add(new Integer(j));
                        j = j + syl.length();
                    }
                    continue;
                }
                // Both lookahead letters stay empty past the end of the text.
                if (i < source.length() - 1 ) next = Character.toString(source.charAt(i+1));
                if (i < source.length() - 2 ) next2 = Character.toString(source.charAt(i+2));
                
                syl = syl + cur;
                if(vowels.contains(cur)){
                    boolean isLong;
                    // The syllable stays open when the vowel is followed by another vowel, an
                    // aspirate (such as "th"), a single consonant before a vowel, "br", or a
                    // break. For example, in "sati " the "a" sees t then i, giving short "sa", and
                    // "dhamma " gives long "dham" then short "ma". A following ṃ always closes the
                    // syllable.
                    if(!next.equals("\u1e43") && (vowels.contains(next) ||
                            consonants.contains(next) && next2.equals("h") || vowels.contains(next2) ||
                            next.equals("b") && next2.equals("r") ||
                            next.equals(" ") || next.equals("\n"))) {
                        // open syllable: only a, i and u are short
                        isLong = false;
                        if (!cur.equals("a") && !cur.equals("i") && !cur.equals("u")) isLong = true;
                    } else {
                        // closed syllable takes the next letter
                        syl = syl + next;
                        // The consonant taken into a closed syllable is skipped here, and the i++
                        // below then moves to the letter after it.
                        i++;
                        isLong = true;
                    }
                    syllables.add(syl);
                    lengths.add(new Boolean(isLong));
                    if(!pool.containsKey(syl)) {
                        addSyl(syl);
                    }
                    if(j < input.length() - 1){
                        j = j + input.substring(j).indexOf(syl);
                        starts.add(new Integer(j));
                        j = j + syl.length();
                    }
                    syl = "";
                }
                i++;
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... step){}

        // once the syllables are prepared
        @Override
        protected void onPostExecute(Void result){
            // remove progress animation, start read
            progressDialog.dismiss();
            // The button now reads Cancel, because a click while reading sets cancelled.
            speak.setText(getString(android.R.string.cancel));
            // If a cancel was requested during the split, this first call sees it and resets the
            // screen at once.
            playSyl(0); // start with first syllable
        }
    }
}
