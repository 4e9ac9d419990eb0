/*
 * Runs a four-page setup wizard: a ViewPager shows one PreferenceFragment per page, each with a
 * title and a spinner, and the Back and Next buttons step through pages and disable themselves at
 * either end. The pager and its adapter are static, so the static refreshView, called from the
 * language page, can apply a new locale and layout direction and then set a fresh adapter on the
 * same pager. The language and branch pages write the chosen value to user settings as soon as it
 * is selected.
 */
package com.garlelor.praytimes;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Locale;

public class Setup extends FragmentActivity {

	private static SectionsPagerAdapter mSectionsPagerAdapter;

	private static ViewPager mViewPager;

	private static Button btnBack;

	private static Button btnNext;

	/**
	 * Recomputed from the pager's current item on every click instead of being tracked on its own.
	 */
	private static int currentPage = 0;

	/**
	 * Must match the adapter's getCount of 4, or the Next button's disable check will not line up
	 * with the last page.
	 */
	private static int totalPages = 4;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setup);
		mSectionsPagerAdapter = new SectionsPagerAdapter(
				getSupportFragmentManager());
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		btnBack = (Button) findViewById(R.id.btnBack);
		btnNext = (Button) findViewById(R.id.btnNext);
	}

	@Override
	public void onStart() {
		super.onStart();
		MyApp.gaSendScreenName("Setup Screen");
	}

	@Override
	public void onStop() {
		super.onStop();
		MyApp.gaSendClearScreen();
	}

	/**
	 * Takes a View so it can serve as a click handler. Example: from page index 2, Next moves to
	 * 3, which equals totalPages - 1, so Next is disabled and Back is enabled.
	 */
	public void onClickNext(View view) {
		currentPage = mViewPager.getCurrentItem() + 1;
		mViewPager.setCurrentItem(currentPage);
		if (currentPage > 0)
			findViewById(R.id.btnBack).setEnabled(true);
		if (currentPage == totalPages - 1)
			findViewById(R.id.btnNext).setEnabled(false);
	}

	/**
	 * Example: from page index 1, Back moves to 0, which disables Back; any page below 3 enables
	 * Next again.
	 */
	public void onClickBack(View view) {
		currentPage = mViewPager.getCurrentItem() - 1;
		mViewPager.setCurrentItem(currentPage);
		if (currentPage == 0)
			findViewById(R.id.btnBack).setEnabled(false);
		if (currentPage < totalPages - 1)
			findViewById(R.id.btnNext).setEnabled(true);
	}

	/**
	 * Changes the process default locale and the activity's resources, then sets a new adapter on
	 * the static pager so the pages are set up again with the updated resources.
	 */
	@TargetApi(17)
	public static void refreshView(FragmentActivity context, String lang) {
		// Update language
		Locale locale = new Locale(lang);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		context.getResources().updateConfiguration(config,
				context.getResources().getDisplayMetrics());
		// update rtl or ltr

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// Only "ar" and "fa", in any case, switch to right-to-left; every other code is
			// left-to-right, and before API 17 the direction is left alone.
			if (lang.equalsIgnoreCase("ar") || lang.equalsIgnoreCase("fa"))
				context.getWindow().getDecorView()
						.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
			else
				context.getWindow().getDecorView()
						.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
		}

		mSectionsPagerAdapter = SectionsPagerAdapter
				.newInstance(context.getSupportFragmentManager());
		mViewPager.setAdapter(mSectionsPagerAdapter);
	}

	public static class SectionsPagerAdapter extends FragmentPagerAdapter {

		public static SectionsPagerAdapter newInstance(FragmentManager fm) {
			return new SectionsPagerAdapter(fm);
		}

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Pager positions start at 0 while sections start at 1, so position 0 is the language
			// page.
			return PreferenceFragment.newInstance(position + 1);
		}

		@Override
		public int getCount() {
			return 4;
		}

	}

	public static class PreferenceFragment extends Fragment {

		private static final String ARG_SECTION_NUMBER = "section_number";

		/**
		 * The section number goes into the fragment arguments, which are kept when the framework
		 * recreates the fragment.
		 */
		public static PreferenceFragment newInstance(int sectionNumber) {
			PreferenceFragment fragment = new PreferenceFragment();
			Bundle args = new Bundle();
			args.putInt(ARG_SECTION_NUMBER, sectionNumber);
			fragment.setArguments(args);
			return fragment;
		}

		private TextView pref_title;

		private Spinner pref_items;

		private TextView pref_info;

		@SuppressLint("NewApi")
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			final View rootView = inflater.inflate(
					R.layout.fragment_preference_row, container, false);
			pref_title = (TextView) rootView.findViewById(R.id.prefTitle);
			pref_info = (TextView) rootView.findViewById(R.id.prefInfo);
			pref_items = (Spinner) rootView.findViewById(R.id.prefItems);
			// A section outside 1..4 leaves the title and spinner unfilled.
			int section = getArguments().getInt(ARG_SECTION_NUMBER);
			if (section == 1) {
				// section for languages setting
				final String[] vals = getResources().getStringArray(
						R.array.languages_vals);
				pref_title.setText(getResources().getString(
						R.string.app_language));
				// Entries must be set before setSelection, because the selection indexes into this
				// adapter; the display names line up by index with languages_vals.
				setSpinnerEntries(this.getResources()
						.getStringArray(R.array.languages));
				final String deflang = MyApp.getUserSettings().getLanguage();
				// Preselects the saved language code; if none matches, the spinner stays on its
				// first entry.
				for (int i = 0; i < vals.length; i++) {
					if (vals[i].equalsIgnoreCase(deflang)) {
						pref_items.setSelection(i);
						break;
					}
				}
				// The spinner reports its initial selection once it is laid out; because the saved
				// language is preselected, that first call stores the same value and skips the
				// refresh.
				pref_items.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> arg0, View v,
							int pos, long id) {
						String val = vals[pos];
						MyApp.getUserSettings().setLanguage(val);
						// Compares with the language captured when the view was built, so
						// refreshView runs only for a real change.
						if (!deflang.equalsIgnoreCase(val)) {
							refreshView(getActivity(),
									MyApp.getUserSettings().getLanguage());
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
			} else if (section == 2) {
				// list of Branchs
				final String[] vals = getResources().getStringArray(
						R.array.branchs_val);
				pref_title.setText(getResources().getString(R.string.branch));
				setSpinnerEntries(this.getResources().getStringArray(
						R.array.branchs_list));
				// Preselects the saved branch, so the spinner's first selection keeps it.
				pref_items.setSelection(MyApp.getUserSettings().getIslamicReligon());
				pref_items.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> arg0, View v,
							int pos, long id) {
						// The value comes from branchs_val by the same position as the displayed
						// branchs_list entry.
						String val = vals[pos];
						MyApp.getUserSettings().setIslamicReligon(val);
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
			} else if (section == 3) {
				// list of Calculation Method
				final String[] vals = getResources().getStringArray(
						R.array.calc_methods_val);
				pref_title
						.setText(getResources().getString(R.string.calcluation));
				setSpinnerEntries(this.getResources().getStringArray(
						R.array.calc_methods));
				pref_items.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> arg0, View v,
							int pos, long id) {
						String val = vals[pos];
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
			} else if (section == 4) {
				// list of theme color
				final String[] vals = getResources().getStringArray(
						R.array.theme_color_val);
				pref_title.setText(getResources().getString(R.string.theme));
				setSpinnerEntries(this.getResources().getStringArray(
						R.array.theme_color));
				pref_items.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> arg0, View v,
							int pos, long id) {
						String val = vals[pos];
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
			}
			return rootView;
		}

		/**
		 * Needs pref_items, so it may only be called once onCreateView has found the spinner.
		 */
		public void setSpinnerEntries(String[] list) {
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
					getActivity(), android.R.layout.simple_spinner_item, list);
			dataAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			pref_items.setAdapter(dataAdapter);
		}

		/**
		 * The info line becomes visible only once a text is set through this method.
		 */
		public void setPrefInfo(String text) {
			pref_info.setVisibility(View.VISIBLE);
			pref_info.setText(text);
		}

	}

}
