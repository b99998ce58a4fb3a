/*
 * Edits the text of one note identified by the KEY extra. The text is read from and written to
 * App.preferences under "Dsc" plus that key, while deleting removes the file App.noteDirPath plus
 * the key and closes the screen. onCreate binds the views, loads the note, then attaches
 * listeners, and each step needs the one before it. A saved flag shared by the listeners and
 * onBackPressed tracks edits: typing clears it, saving sets it, and leaving while it is cleared
 * first asks whether to save.
 */
package com.prinovio.eslahiapps;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class ActivityNote extends AppCompatActivity {
    private TextView persianDayNameView;
    private TextView persianMonthView;
    private TextView qamariDateView;
    private TextView georgianDateView;
    private ImageView deleteButton;
    private ImageView saveButton;
    private TextView titleView;
    private EditText noteEditText;
    private TextView persianDayView;
    private char[] digits;
    /**
     * Key from the launching intent; it names both the preference entry "Dsc" plus key and the
     * note file under App.noteDirPath.
     */
    private String noteKey;
    /**
     * Starts true so an untouched note closes without a prompt; cleared by any text change and set
     * again by each save.
     */
    private boolean saved = true;

    /**
     * Must run before loadNote and setListeners, which dereference these fields.
     */
    private void bindViews() {
        persianDayNameView = (TextView) findViewById(R.id.txtNotePersianDayName);
        persianMonthView = (TextView) findViewById(R.id.txtNotePersianMonth);
        qamariDateView = (TextView) findViewById(R.id.txtNoteQamariDate);
        georgianDateView = (TextView) findViewById(R.id.txtNoteGeorgianDate);
        noteEditText = (EditText) findViewById(R.id.txtNoteNote);
        persianDayView = (TextView) findViewById(R.id.txtNotePersianDay);
        deleteButton = (ImageView) findViewById(R.id.imgNoteDelete);
        titleView = (TextView) findViewById(R.id.txtTitle);
        saveButton = (ImageView) findViewById(R.id.imgSaveNote);
    }

    /**
     * Applies fonts, reads the key from the intent and fills the editor with the stored text, or
     * with an empty string when none is stored.
     */
    private void loadNote() {
        AppHelper.getInstance().applyFont(persianDayNameView);
        AppHelper.getInstance().applyFont(persianMonthView);
        AppHelper.getInstance().applyFont(qamariDateView);
        AppHelper.getInstance().applyFont(georgianDateView);
        AppHelper.getInstance().applyFont(noteEditText);
        AppHelper.getInstance().applyFont(persianDayView);
        AppHelper.getInstance().applyFont(titleView);
        digits = AppHelper.getInstance().getDigits(this);
        // The launching intent is expected to carry extras; if KEY is absent, noteKey is null and
        // string concatenation turns the lookup key into "Dscnull".
        Bundle bundle = this.getIntent().getExtras();
        noteKey = bundle.getString("KEY", null);
        // The text is set here, before setListeners adds the TextWatcher, so loading a note does
        // not clear saved.
        noteEditText.setText(App.preferences.getString("Dsc" + noteKey, ""));
        // Set after applyFont, so this bold face replaces whatever typeface that call left on the
        // day view.
        persianDayView.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/IRANSansMobile_Bold.ttf"));
    }

    private void setListeners() {
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new AlertDialog.Builder(ActivityNote.this)
                        .setMessage("آیا این یادداشت را پاک میکنید؟")
                        .setPositiveButton("بله", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Removes the file named by the key; the list screen builds its
                                // rows from that directory's files, so the note drops out of the
                                // list when it resumes.
                                new File(App.noteDirPath + noteKey).delete();
                                finish();
                            }
                        }).setNegativeButton("خیر", null).create().show();

            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editePreferences = App.preferences.edit();
                // Stores the editor text under the same "Dsc" key that loadNote reads, so
                // reopening the note shows it.
                editePreferences.putString("Dsc" + noteKey, noteEditText.getText().toString());
                editePreferences.apply();
                editePreferences.commit();
                ActivityNote.this.saved = true;
                Toast.makeText(ActivityNote.this, "تغییرات ذخیره شد", Toast.LENGTH_SHORT).show();
            }
        });


        noteEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any edit marks the note unsaved, even one that restores the original text.
                ActivityNote.this.saved = false;
            }
        });
    }

    @Override
    public void onBackPressed() {

        // While unsaved, the dialog offers three choices: save and leave, leave without saving, or
        // stay.
        if (!saved) {
            AlertDialog editeDialog = new AlertDialog.Builder(this)
                    .setMessage("آیا ذخیره میکنید؟")
                    .setPositiveButton("بله. ذخیره کن", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences.Editor editePreferences = App.preferences.edit();
                            editePreferences.putString("Dsc" + noteKey, noteEditText.getText().toString());
                            editePreferences.apply();
                            editePreferences.commit();
                            ActivityNote.this.saved = true;
                            Toast.makeText(ActivityNote.this, "تغییرات ذخیره شد", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }).setNegativeButton("خیر. بدون ذخیره خارج میشوم", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).setNeutralButton("خارج نمی شوم", new DialogInterface.OnClickListener() {
                        // The empty handler only lets the dialog close, so the activity stays open
                        // with the edits intact.
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create();

            editeDialog.show();
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note);
        bindViews();
        loadNote();
        setListeners();


    }
}
