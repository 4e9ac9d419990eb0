/*
 * Settings screen that applies the saved theme and language, then hosts a preference fragment
 * built from the preferences XML. The fragment sets each list summary from a string array indexed
 * by the stored setting and keeps it current in change listeners. Some listeners also start, stop
 * or reschedule prayer and event notifications. On first run a dialog asks for the branch and then
 * requests a location, which fills the location summaries and starts notifications. The activity
 * passes location permission grants to the fragment's LocationUtils, reschedules prayer
 * notifications when the azan sound picker returns, and redraws all home screen widgets when it is
 * destroyed.
 */
package com.garlelor.praytimes;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.support.v4.app.FragmentActivity;
import android.support.v4.preference.PreferenceFragment;
import android.view.MenuItem;

import com.garlelor.praytimes.utils.EventsManager;
import com.garlelor.praytimes.utils.LocationUtils;
import com.garlelor.praytimes.utils.PowerSaverHelper;
import com.garlelor.praytimes.utils.TimesScheduler;
import com.garlelor.praytimes.widgets.PrayerWidgetProvider;

import java.util.Locale;

public class Preferences extends FragmentActivity {

    /**
     * Request code for the azan sound picker that the fragment launches through its activity;
     * onActivityResult matches against it.
     */
    public static int SELECT_AZAN_SOUND = 1;

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the user's chosen theme from settings before the fragment is attached.
        this.setTheme(MyApp.getUserSettings().getAppTheme());

        Resources resources = getResources();

        if (getActionBar() != null)
            getActionBar().setDisplayHomeAsUpEnabled(true);

        // Forces the language stored in settings onto this activity's resources and the process
        // default locale, so the string arrays the fragment loads come from that language and not
        // from the device locale.
        Locale locale = new Locale(MyApp.getUserSettings().getLanguage());
        Locale.setDefault(locale);
        Configuration configuration = new Configuration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());

        // Places the fragment in the content container; onRequestPermissionsResult later finds it
        // by this same id and casts it, so both places must use one container.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, new MyPreferenceFragment())
                .commit();


    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so the layout direction is applied again after returning from other
        // screens.
        MyApp.forceRTLIfSupported(this);
        MyApp.gaSendScreenName("Settings Screen");

    }

    @Override
    public void onStop() {
        super.onStop();
        MyApp.gaSendClearScreen();

    }

    /**
     * Redraws every placed instance of PrayerWidgetProvider so it shows the current settings. If
     * no widget is placed the id array is empty and nothing happens.
     */
    public void refreshApp() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getBaseContext());
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(getBaseContext(), PrayerWidgetProvider.class));

        for (int appWidgetId : appWidgetIds)
            PrayerWidgetProvider.updateAppWidget(getBaseContext(), appWidgetManager, appWidgetId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code and data are ignored, so prayer notifications are rescheduled whenever
        // the sound picker closes, whether or not a sound was chosen.
        if (requestCode == SELECT_AZAN_SOUND) {
            TimesScheduler.schedulePrayerNotification(getBaseContext());
        }
    }

    /**
     * A location permission granted under LocationUtils' request code 23 asks for the location
     * again, so the request that needed it goes on.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked. The cast relies on onCreate having put a
        // MyPreferenceFragment in android.R.id.content.
        if (requestCode == 23 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            ((MyPreferenceFragment) getSupportFragmentManager().findFragmentById(android.R.id.content)).locUtils.requestLocationAgain();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Widgets are refreshed on every destroy, including the finish done by the language
        // listener when it relaunches this screen.
        refreshApp();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // Result 1 tells the caller that the screen was left through the up button; back
            // navigation sets no result here.
            setResult(1);
            finish();
        }
        // Returns true for every item, so all menu selections are treated as handled.
        return true;
    }

    /**
     * Builds the settings list and wires every preference's summary and side effects; all work
     * happens in onCreate.
     */
    @SuppressWarnings("deprecation")
    public static class MyPreferenceFragment extends PreferenceFragment {

        /**
         * These are fields because the location callbacks set their summaries. The first-run
         * dialog's callbacks are created before these are looked up, but a dialog click can only
         * run after onCreate returns, by which time all three are assigned.
         */
        private Preference gpsloc, loc_long, loc_lat;
        private LocationUtils locUtils;
        /**
         * Retry counter for the first-run location request; reset to 0 just before the dialog so a
         * failure is retried once.
         */
        private int trys = 0;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            //using preference.xml file 
            addPreferencesFromResource(R.xml.preferences);

            locUtils = new LocationUtils(getActivity());

            final Preference ir = findPreference("religon");
            final String[] irl = getResources().getStringArray(R.array.branchs_list);
            final String[] irl_vals = getResources().getStringArray(R.array.branchs_val);
            // The stored setting is an index into branchs_list. The listener gets the chosen index
            // as a string and saves the value at the same index in branchs_val; for example
            // newValue "1" shows irl[1] and stores irl_vals[1].
            ir.setSummary(irl[MyApp.getUserSettings().getIslamicReligon()]);
            ir.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    int selectedIndex = Integer.parseInt(newValue.toString());
                    ir.setSummary(irl[selectedIndex]);
                    String selectedRe = irl_vals[selectedIndex];
                    MyApp.getUserSettings().setIslamicReligon(selectedRe);
                    return true;
                }
            });

            //set the preference summary, (subtitle text), based on its value
            final Preference calcMethod = findPreference("calc_method");
            final String[] methodstr = getResources().getStringArray(R.array.calc_methods);
            calcMethod.setSummary(methodstr[MyApp.getUserSettings().getCalcMethod()]);
            final Preference fajer_angle = findPreference("fajer_angle");
            final Preference magrib_angle = findPreference("magrib_angle");
            final Preference ishaa_angle = findPreference("ishaa_angle");

            // The three angle preferences are enabled here only when the stored method index is 8;
            // otherwise they keep the enabled state from the XML. The listener below turns them on
            // or off on each change.
            if (MyApp.getUserSettings().getCalcMethod() == 8) {
                fajer_angle.setEnabled(true);
                magrib_angle.setEnabled(true);
                ishaa_angle.setEnabled(true);
            }

            calcMethod.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    int selectedCalcu = Integer.parseInt(newValue.toString());

                    if (selectedCalcu == 8) {
                        fajer_angle.setEnabled(true);
                        magrib_angle.setEnabled(true);
                        ishaa_angle.setEnabled(true);
                    } else {
                        fajer_angle.setEnabled(false);
                        magrib_angle.setEnabled(false);
                        ishaa_angle.setEnabled(false);
                    }

                    // The summary uses the new index directly, so calc_methods must list methods
                    // in the same order as the stored values.
                    calcMethod.setSummary(methodstr[selectedCalcu]);
                    return true;
                }
            });

            if (!MyApp.getUserSettings().getSetup()) {
                // Setup is marked done before the dialog shows, so the dialog appears only once
                // even if it is dismissed without a choice.
                MyApp.getUserSettings().setSetup(true);
                trys = 0;
                AlertDialog.Builder branchBuilder = new AlertDialog.Builder(getActivity());
                branchBuilder.setTitle(R.string.branch);
                // Item 0 is preselected. Choosing any item closes the dialog, saves the matching
                // branch value, then asks for the location.
                branchBuilder.setSingleChoiceItems(irl, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String selectedRe = irl_vals[which];
                        MyApp.getUserSettings().setIslamicReligon(selectedRe);

                        locUtils.requestLocation(new LocationUtils.LocationHandler() {
                            @Override
                            public void onSuccess(LocationUtils.LocationInfo location) {
                                loc_long.setSummary(location.Longitude.toString());
                                loc_lat.setSummary(location.Latitude.toString());
                                gpsloc.setSummary(location.FullCityName);

                                // After the first successful location the azan1 notification is
                                // started and the prayer schedule is built.
                                MyApp.getUserSettings().startNotification("azan1");
                                TimesScheduler.schedulePrayerNotification(getActivity());
                            }

                            @Override
                            public void onFailure(LocationUtils.LocationInfo location) {

                                // Only a null location is retried, and only while trys is 0: the
                                // same handler is passed again and trys becomes 1, so a second
                                // null failure ends the attempts. A failure that still carries a
                                // location is not retried.
                                if (location == null) {
                                    if (trys == 0) {
                                        trys++;
                                        locUtils.requestLocation(this);
                                    }
                                }
                            }
                        });
                    }
                });
                AlertDialog branchDialog = branchBuilder.create();
                branchDialog.show();
            }

            gpsloc = findPreference("sel_city");
            gpsloc.setSummary(MyApp.getUserSettings().getCityName());

            gpsloc.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                        // Tapping the city preference asks for a fresh location; success only
                        // updates the three summaries, and no notifications are rescheduled here.
                        locUtils.requestLocation(new LocationUtils.LocationHandler() {
                            @Override
                            public void onSuccess(LocationUtils.LocationInfo location) {
                                loc_long.setSummary(location.Longitude.toString());
                                loc_lat.setSummary(location.Latitude.toString());
                                gpsloc.setSummary(location.FullCityName);
                            }
                        });
                    return true;
                }
            });

            loc_lat = findPreference("loc_lat");
            loc_lat.setSummary(String.valueOf(MyApp.getUserSettings().getLocationLat()));
            loc_lat.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Latitude and longitude summaries show the typed text exactly as entered.
                    preference.setSummary(newValue.toString());
                    return true;
                }
            });

            loc_long = findPreference("loc_long");
            loc_long.setSummary(String.valueOf(MyApp.getUserSettings().getLocationLong()));
            loc_long.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    preference.setSummary(newValue.toString());
                    return true;
                }
            });

            Preference showPref1 = findPreference("show_notifi");
            showPref1.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    MyApp.gaSendEvent("Settings", "Click", "Start Azan Notifications");
                    // The new value is a Boolean, so this preference is a two-state toggle; it
                    // starts or stops the prayer notification schedule to match.
                    if ((Boolean) newValue) {
                        TimesScheduler.startPrayerNotification(getActivity());
                    } else {
                        TimesScheduler.stopPrayerNotification(getActivity());
                    }
                    return true;
                }
            });

            // set azan music
            Preference azanSound = findPreference("azan_sound");
            azanSound.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    MyApp.gaSendEvent("Settings", "Click", "Set Azan Sound");
                    // The picker is started from the activity rather than the fragment, so its
                    // result reaches Preferences.onActivityResult with SELECT_AZAN_SOUND.
                    // Returning false lets the preference's default click handling continue.
                    getActivity().startActivityForResult(new Intent(getActivity(), SetAzan.class).putExtra("time", -1), Preferences.SELECT_AZAN_SOUND);
                    return false;
                }
            });


            final Preference nm = findPreference("night_method");
            final String[] nmthd = getResources().getStringArray(R.array.night_methods);
            nm.setSummary(nmthd[MyApp.getUserSettings().getNightMethod()]);
            nm.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Only the summary changes here; the value itself is saved by the preference
                    // framework when the listener returns true.
                    int selectedNm = Integer.parseInt(newValue.toString());
                    nm.setSummary(nmthd[selectedNm]);
                    return true;
                }
            });

            Preference eventPref = findPreference("event_notifications");
            eventPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    MyApp.gaSendEvent("Settings", "Click", "Start Events Notifications");
                    // Turning event notifications on schedules them and turning them off stops
                    // them.
                    if ((Boolean) newValue) {
                        EventsManager.scheduleEventNotification(getActivity());
                    } else {
                        EventsManager.stopEventNotification(getActivity());
                    }
                    return true;
                }
            });

            Preference eventPref_day = findPreference("event_before_day");
            eventPref_day.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    MyApp.gaSendEvent("Settings", "Click", "Events Notifications Day");
                    // Changing how many days ahead to warn reschedules the event notifications.
                    EventsManager.scheduleEventNotification(getActivity());
                    return true;
                }
            });

            Preference eventPref_time = findPreference("event_noti_time");
            eventPref_time.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    MyApp.gaSendEvent("Settings", "Click", "Events Notifications Time");
                    // Changing the notification time reschedules the event notifications.
                    EventsManager.scheduleEventNotification(getActivity());
                    return true;
                }
            });


            final Preference fhday = findPreference("fix_hday");
            final String[] hdays = getResources().getStringArray(R.array.fix_hdate);
            fhday.setSummary(hdays[MyApp.getUserSettings().getHijriDateIndex()]);
            fhday.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    MyApp.gaSendEvent("Settings", "Click", "Update Hijri Date");
                    int sd = Integer.parseInt(newValue.toString());
                    // The Hijri summary goes through getHijriDateIndex(sd), which maps the chosen
                    // value to a position in fix_hdate, unlike the other lists that index their
                    // arrays with the value directly.
                    fhday.setSummary(hdays[MyApp.getUserSettings().getHijriDateIndex(sd)]);
                    return true;
                }
            });

            final Preference theme = findPreference("theme");
            final String[] themes = getResources().getStringArray(R.array.theme_color);
            theme.setSummary(themes[MyApp.getUserSettings().getTheme()]);
            theme.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    MyApp.gaSendEvent("Settings", "Click", "App Color");
                    int selectedColor = Integer.parseInt(newValue.toString());
                    theme.setSummary(themes[selectedColor]);

                    // Recolors the action bar right away, without waiting for the screen to be
                    // recreated.
                    MyApp.updateActionBarColor(getActivity(), selectedColor);
                    return true;
                }
            });

            Preference applang = findPreference("app_lang");
            applang.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    MyApp.gaSendEvent("Settings", "Click", "App Language");

                    // Relaunches this screen with its own intent and finishes the current one, so
                    // the new instance's onCreate applies the language read from settings.
                    getActivity().startActivity(getActivity().getIntent());
                    getActivity().finish();
                    return true;
                }
            });

            Preference vibrate = findPreference("play_vibrator");
            vibrate.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Only records the analytics event; the vibrate value is saved by the
                    // framework.
                    MyApp.gaSendEvent("Settings", "Click", "Notifications Vibrator");
                    return true;
                }
            });

            Preference aboutPref = findPreference("about");
            aboutPref.setIntent(new Intent(getActivity(), About.class));

            Preference batteryOptimizationStateChangerPref = findPreference("ignore_battery_optimization");
            // The battery optimization intent is attached only when the helper returns one;
            // otherwise the preference keeps the intent it has from the XML, if any.
            Intent whiteListIntent = PowerSaverHelper.prepareIntentForWhiteListingOfBatteryOptimization(getContext(), true);
            if (whiteListIntent != null) {
                batteryOptimizationStateChangerPref.setIntent(whiteListIntent);
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Only delegates to the superclass; the sound picker's result is handled by the
            // activity.
            super.onActivityResult(requestCode, resultCode, data);
        }

    }
}
