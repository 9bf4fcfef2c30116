/*
 * Android settings screen for a receiver email address, a history day count and a set of weekdays.
 * It fills the two text fields from Helper's GetSharedReceiver and GetSharedChronik, then replaces
 * the shared daysList with the list from GetSharedDays and colours each weekday label black if its
 * Calendar constant is in that list. While the user edits, the email field toggles a validity
 * hint, the day count is clamped to 1..100, and clicking a weekday label adds or removes its
 * constant. Pressing back hands all three values to Helper.SaveOptions before the activity is
 * left.
 */
package de.renbeto.moserzeiterfassung;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import de.renbeto.common.Helper;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The seven weekday labels, the two input fields and the validity hint are looked up in onCreate,
 * so they are null until onCreate has run.
 */
public class SettingsViewController extends Activity {

    TextView mo;
    TextView di;
    TextView mi;
    TextView don;
    TextView fr;
    TextView sa;
    TextView so;

    TextView validEmail;
    EditText email;
    EditText days;

    /**
     * Holds Calendar day constants such as Calendar.MONDAY, not indexes. The empty list is only a
     * placeholder until onCreate swaps in the stored list.
     */
    ArrayList<Integer> daysList = new ArrayList<>();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.settings);

            // setze validen mailtext
            validEmail = (TextView) findViewById(R.id.validEmail);
            // The hint starts hidden and is only updated by the watcher, so a stored address that
            // is already invalid shows no hint until the user edits it.
            validEmail.setVisibility(View.GONE);

            // Mail an
            email = (EditText) findViewById(R.id.etReceiver);
            email.setText(Helper.GetSharedReceiver(this));
            // The watcher is added after setText, so filling the stored address does not run the
            // validity check.
            email.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The check runs on every keystroke. Clearing the field shows the hint because
                    // an empty string does not match the pattern.
                    if (isValidEmail(s)) {
                        validEmail.setVisibility(View.GONE);
                    } else {
                        validEmail.setVisibility(View.VISIBLE);
                    }
                }
                @Override
                public void afterTextChanged(Editable s) {
                }
            });


            // chronik tage
            days = (EditText) findViewById(R.id.etDays);
            // The stored count is shown through its toString form, so the field starts with its
            // decimal text.
            days.setText(Helper.GetSharedChronik(this).toString());
            days.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // An empty field is skipped so that Integer.valueOf is never called on an
                    // empty string. Onboarding back press then falls back to 30.
                    if (s.length() > 0) {
                        // stelle sicher, dass 1 <= Zahl <= 100
                        if (Integer.valueOf(s.toString()) > 100) {
                            days.setText("100");
                        }
                        if (Integer.valueOf(s.toString()) < 1) {
                            days.setText("1");
                        }
                    }

                }
                @Override
                public void afterTextChanged(Editable s) {
                }
            });


            /*
             *  Tage an/aus
             */
            // Montag
            mo = (TextView) findViewById(R.id.tvMo);
            // Every label starts grey. Stored days are turned black only after daysList is loaded
            // at the end of onCreate.
            mo.setTextColor(getResources().getColor(R.color.moser_dark_grey));
            mo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                // A click toggles Monday: if present, every occurrence is removed and the label
                // goes grey, otherwise it is added once and the label goes black. The other six
                // labels repeat this with their own constant.
                if (daysList.contains(Calendar.MONDAY)) {
                    for (int i = 0; i < daysList.size(); i++) {
                        if (daysList.get(i) == Calendar.MONDAY) {
                            // Removal is by index: remove(int) drops position i, while passing the
                            // Integer constant instead would remove by value. The == on the
                            // previous line unboxes the element, so it compares values.
                            daysList.remove(i);
                        }
                    }
                    mo.setTextColor(getResources().getColor(R.color.moser_dark_grey));
                } else {
                    daysList.add(Calendar.MONDAY);
                    mo.setTextColor(Color.BLACK);
                }

                }
            });

            // Dienstag
            di = (TextView) findViewById(R.id.tvDi);
            di.setTextColor(getResources().getColor(R.color.moser_dark_grey));
            di.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (daysList.contains(Calendar.TUESDAY)) {
                        for (int i = 0; i < daysList.size(); i++) {
                            if (daysList.get(i) == Calendar.TUESDAY) {
                                daysList.remove(i);
                            }
                        }
                        di.setTextColor(getResources().getColor(R.color.moser_dark_grey));
                    } else {
                        daysList.add(Calendar.TUESDAY);
                        di.setTextColor(Color.BLACK);
                    }

                }
            });

            // Mittwoch
            mi = (TextView) findViewById(R.id.tvMi);
            mi.setTextColor(getResources().getColor(R.color.moser_dark_grey));
            mi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (daysList.contains(Calendar.WEDNESDAY)) {
                        for (int i = 0; i < daysList.size(); i++) {
                            if (daysList.get(i) == Calendar.WEDNESDAY) {
                                daysList.remove(i);
                            }
                        }
                        mi.setTextColor(getResources().getColor(R.color.moser_dark_grey));
                    } else {
                        daysList.add(Calendar.WEDNESDAY);
                        mi.setTextColor(Color.BLACK);
                    }

                }
            });

            // Donnerstag
            don = (TextView) findViewById(R.id.tvDon);
            don.setTextColor(getResources().getColor(R.color.moser_dark_grey));
            don.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (daysList.contains(Calendar.THURSDAY)) {
                        for (int i = 0; i < daysList.size(); i++) {
                            if (daysList.get(i) == Calendar.THURSDAY) {
                                daysList.remove(i);
                            }
                        }
                        don.setTextColor(getResources().getColor(R.color.moser_dark_grey));
                    } else {
                        daysList.add(Calendar.THURSDAY);
                        don.setTextColor(Color.BLACK);
                    }

                }
            });

            // Freitag
            fr = (TextView) findViewById(R.id.tvFr);
            fr.setTextColor(getResources().getColor(R.color.moser_dark_grey));
            fr.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (daysList.contains(Calendar.FRIDAY)) {
                        for (int i = 0; i < daysList.size(); i++) {
                            if (daysList.get(i) == Calendar.FRIDAY) {
                                daysList.remove(i);
                            }
                        }
                        fr.setTextColor(getResources().getColor(R.color.moser_dark_grey));
                    } else {
                        daysList.add(Calendar.FRIDAY);
                        fr.setTextColor(Color.BLACK);
                    }

                }
            });

            // Samstag
            sa = (TextView) findViewById(R.id.tvSa);
            sa.setTextColor(getResources().getColor(R.color.moser_dark_grey));
            sa.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (daysList.contains(Calendar.SATURDAY)) {
                        for (int i = 0; i < daysList.size(); i++) {
                            if (daysList.get(i) == Calendar.SATURDAY) {
                                daysList.remove(i);
                            }
                        }
                        sa.setTextColor(getResources().getColor(R.color.moser_dark_grey));
                    } else {
                        daysList.add(Calendar.SATURDAY);
                        sa.setTextColor(Color.BLACK);
                    }

                }
            });

            // Sontag
            so = (TextView) findViewById(R.id.tvSo);
            so.setTextColor(getResources().getColor(R.color.moser_dark_grey));
            so.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (daysList.contains(Calendar.SUNDAY)) {
                        for (int i = 0; i < daysList.size(); i++) {
                            if (daysList.get(i) == Calendar.SUNDAY) {
                                daysList.remove(i);
                            }
                        }
                        so.setTextColor(getResources().getColor(R.color.moser_dark_grey));
                    } else {
                        daysList.add(Calendar.SUNDAY);
                        so.setTextColor(Color.BLACK);
                    }

                }
            });
            // The listeners above read the daysList field when clicked, not when registered, so
            // after this assignment every toggle edits the stored list that SaveOptions later
            // receives.
            daysList = Helper.GetSharedDays(this);

        // gespeicherte Tage hervorheben
        for (int i = 0; i < daysList.size();i++) {
            // The switch unboxes each element. Values outside the seven Calendar day constants hit
            // default and leave every label unchanged.
            switch (daysList.get(i)) {
                case Calendar.MONDAY:
                    mo.setTextColor(Color.BLACK);
                    break;
                case Calendar.TUESDAY:
                    di.setTextColor(Color.BLACK);
                    break;
                case Calendar.WEDNESDAY:
                    mi.setTextColor(Color.BLACK);
                    break;
                case Calendar.THURSDAY:
                    don.setTextColor(Color.BLACK);
                    break;
                case Calendar.FRIDAY:
                    fr.setTextColor(Color.BLACK);
                    break;
                case Calendar.SATURDAY:
                    sa.setTextColor(Color.BLACK);
                    break;
                case Calendar.SUNDAY:
                    so.setTextColor(Color.BLACK);
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Saving happens before super.onBackPressed because the super call ends the screen. For
     * example, an empty days field saves 30, and an email field holding "abc" fails isValidEmail,
     * so the receiver from GetSharedReceiver is saved unchanged.
     */
    @Override
    public void onBackPressed(){
        // hier checks mit email
        int days;
        String receiver = Helper.GetSharedReceiver(this);
        // The local int days shadows the field, so the EditText is reached through this.days.
        if (!this.days.getText().toString().equals("")) {
            days = Integer.valueOf(this.days.getText().toString());
        } else {
            days = 30;
        }
        if (isValidEmail(email.getText().toString())) {
            receiver = email.getText().toString();
        }
        // daysList is passed as it stands after the user's toggles, in click order, with no
        // sorting.
        Helper.SaveOptions(this, daysList, days, receiver);
        super.onBackPressed();
    }

    /**
     * Returns false for null. Otherwise the result depends on whether the whole sequence matches
     * Android's Patterns.EMAIL_ADDRESS. Both the text watcher and onBackPressed use it, so the
     * hint and the save decision always agree.
     */
    public final static boolean isValidEmail(CharSequence target) {
        return !(target == null) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

}
