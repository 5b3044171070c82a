/*
 * Runs a step-by-step phone number (DID) picker during account creation. The first web-service
 * call loads the full country, province and city tree, and each spinner choice fills the next
 * spinner from that tree. Choosing a city asks the service for the numbers offered for the chosen
 * ids. Choosing one of them stores it in the activity's shared account map and marks the rest for
 * release, while changing any earlier choice releases every number currently offered. Service
 * results come back through setLists, which relies on onCreateView having already bound the views.
 */
package com.calravo.mobile.activity.login;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.calravo.mobile.activity.R;
import com.calravo.mobile.activity.helper.DIDCitiesInfo;
import com.calravo.mobile.activity.webservice.WebService;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;

public class SelectDIDFragment extends Fragment {

	private CreateAccountActivity createAccountActivity;
	private Collection<DIDCitiesInfo> countries;
	private Spinner spnCountry, spnProv, spnCity, spnNumber;

	private ProgressDialog progressDialog;

	private Button btnContinue;

	private ArrayAdapter<String> mAdapter;

	/**
	 * Numbers offered for the current city other than the chosen one; filled when a number is
	 * picked, then sent and set to null by releaseUnusedDIDs.
	 */
	public static ArrayList<String> numsToRelease;
	/**
	 * Each list backs one spinner and holds a prompt string at index 0, so a spinner position is
	 * also the list index.
	 */
	public static ArrayList<String> selectNumList, selectCntryList, selectProvList, selectCityList;

	/**
	 * Ids looked up from the loaded tree; a lookup sets -1 when no match is found.
	 */
	private int selectedCountryId, selectedProvinceId, selectedCityId;
	/**
	 * selectedProvinceString holds the province code, not its display name, because getCityId
	 * matches provinces by that code.
	 */
	private String selectedCountryString, selectedProvinceString, selectedCityString;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		createAccountActivity = (CreateAccountActivity) getActivity();
		createAccountActivity.setWindowTitle(getString(R.string.selectDPageTitle));

		View myView = inflater.inflate(R.layout.psip_create_acc_select_did, container, false);

		spnCountry = myView.findViewById(R.id.spnCASDCountry);
		spnProv = myView.findViewById(R.id.spnCASDProvince);
		spnCity = myView.findViewById(R.id.spnCASDCity);
		spnNumber = myView.findViewById(R.id.spnCASDNumber);
		btnContinue = myView.findViewById(R.id.btnContinue);

		btnContinue.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// An empty argument means only the pending numsToRelease, if any, are released
				// before moving to the confirm step.
				releaseUnusedDIDs("");
				createAccountActivity.selectItem(new ConfirmDIDFragment());
			}

		});

		// New lists each time the view is built, so entries left from an earlier visit are not
		// shown again.
		selectNumList = new ArrayList<String>();
		selectCntryList = new ArrayList<String>();
		selectProvList = new ArrayList<String>();
		selectCityList = new ArrayList<String>();

		// Not cancelable by the user; setLists dismisses it when the cities request answers.
		progressDialog = ProgressDialog.show(getActivity(), getString(R.string.loading), getString(R.string.please_wait), false, false);
		new WebService.getCitiesInfo(this).execute();

		return myView;
	}

	/**
	 * Called by WebService
	 * @param type 1 = Cities Info (entire list)
	 * 2 = DID List
	 * anything else = no numbers found
	 * @param result the cities collection or the JSON array of numbers
	 */
	public void setLists(int type, Object result) {
		// Dismisses whichever dialog the latest request opened, either the initial load or the
		// numbers lookup.
		if(progressDialog!=null)
			progressDialog.dismiss();
		// Type 1 hides the province and city spinners until a country is chosen; the number
		// spinner keeps its current visibility.
		if(type==1){
			spnCountry.setVisibility(View.VISIBLE);
			spnProv.setVisibility(View.GONE);
			spnCity.setVisibility(View.GONE);
			btnContinue.setVisibility(View.GONE);
			countries = (Collection<DIDCitiesInfo>) result;
			setCountryList();
		} else if(type==2) {
			spnCountry.setVisibility(View.VISIBLE);
			spnProv.setVisibility(View.VISIBLE);
			spnCity.setVisibility(View.VISIBLE);
			spnNumber.setVisibility(View.VISIBLE);
			spnNumber.setEnabled(true);
			// If getString throws partway through, the entries read so far stay in the list and
			// the spinner is still filled with them.
			try {
				JSONArray jsonArray = (JSONArray) result;
				// Rebuilt so the prompt is at index 0 and number i of the array sits at position
				// i+1, e.g. ["A","B"] becomes ["Select Number","A","B"].
				selectNumList = new ArrayList<String>();
				selectNumList.add("Select Number");
				for(int i=0;i<jsonArray.length();i++){
					selectNumList.add(jsonArray.getString(i));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			mAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, selectNumList);
			mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spnNumber.setAdapter(mAdapter);
			spnNumber.setEnabled(true);
			spnNumber.setSelection(0, false);

			spnNumber.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					// Position 0 is the prompt, so picking it hides Continue and records nothing.
					if(position!=0){
						if(getActivity() instanceof CreateAccountActivity){
							// Keeps every entry whose text differs from the chosen one, then drops
							// the prompt. Example: ["Select Number","A","B","C"] with position 2
							// chosen gives [prompt,A,C], then [A,C].
							numsToRelease = new ArrayList<String>();
							for(int i=0;i<SelectDIDFragment.selectNumList.size();i++){
								if(!SelectDIDFragment.selectNumList.get(i).toString().equals(SelectDIDFragment.selectNumList.get(position).toString()))
									numsToRelease.add(SelectDIDFragment.selectNumList.get(i));
							}
							// The prompt always survives the filter because the chosen position is
							// never 0, so remove(0) takes it out.
							if(numsToRelease.size()>0)
								numsToRelease.remove(0);
							// The number is only recorded here; the others are released later,
							// when Continue calls releaseUnusedDIDs.
							CreateAccountActivity.createAccInfo.put("phoneNum", SelectDIDFragment.selectNumList.get(position).toString());
							btnContinue.setVisibility(View.VISIBLE);
						}
					} else {
						btnContinue.setVisibility(View.GONE);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		} else {
			// Any type other than 1 or 2 means no numbers were found; the dialog appears only if
			// the activity instance exists.
			if(CreateAccountActivity.isInstanciated()){
				CreateAccountActivity.instance().showDialogWithAction(CreateAccountActivity.DIALOG_ACTION_TRY_LATER, 
						getString(R.string.no_numbers_found), getString(R.string.no_numbers_found_desc));
			}
		}
	}

	/**
	 * Parses Country List to find ID
	 * @param countryName
	 * @return the country id, or -1 if not found
	 */
	private int getCountryId(String countryName){
		// Linear scan on exact name; if two countries share a name, the first one in the
		// collection wins.
		int countryId = -1;
		for(DIDCitiesInfo dcI: countries){
			if(dcI.countryName.equals(countryName)){
				countryId = dcI.countryId;
				break;
			}
		}
		return countryId;
	}

	private void setCountryList(){
		selectCntryList = new ArrayList<String>();
		for(DIDCitiesInfo dcI: countries){
			selectCntryList.add(dcI.countryName);
		}
		// The prompt is inserted after filling, which moves the country names to positions 1
		// through n.
		selectCntryList.add(0, "Select Country");
		mAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, selectCntryList);
		mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnCountry.setAdapter(mAdapter);
		spnCountry.setSelection(0, false);

		spnCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				// Any country change, including back to the prompt, releases the numbers offered
				// for the previous city.
				releaseAllDIDs();

				if(position!=0){
					String currentItemString = selectCntryList.get(position).toString();
					selectedCountryId = getCountryId(currentItemString);
					System.out.println("Country ID: " + selectedCountryId);

					if(selectedCountryId!=-1){
						selectedCountryString = currentItemString;
						CreateAccountActivity.createAccInfo.put("country", selectedCountryString);
						// The province list is rebuilt before the spinner is shown so it never
						// shows another country's provinces.
						setProvinicesList(selectedCountryId);
						spnProv.setVisibility(View.VISIBLE);
						btnContinue.setVisibility(View.GONE);
						spnProv.setSelection(0, false);
						spnProv.setEnabled(true);
					} else {
						// Lookup failed: an error is shown and every spinner below country is
						// hidden and disabled.
						if(CreateAccountActivity.isInstanciated()){
							CreateAccountActivity.instance().showDialogWithAction(CreateAccountActivity.DIALOG_NULL_ACTION, 
									getString(R.string.error), getString(R.string.cant_find_country_id));
						}
						spnNumber.setVisibility(View.GONE);
						spnCity.setVisibility(View.GONE);
						spnProv.setVisibility(View.GONE);
						btnContinue.setVisibility(View.GONE); 
						spnNumber.setEnabled(false);
						spnCity.setEnabled(false);
						spnProv.setEnabled(false);
					}

				} else {
					spnNumber.setVisibility(View.GONE);
					spnCity.setVisibility(View.GONE);
					spnProv.setVisibility(View.GONE);
					btnContinue.setVisibility(View.GONE); 
					spnNumber.setEnabled(false);
					spnCity.setEnabled(false);
					spnProv.setEnabled(false);
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * Only searches the provinces of the country named by selectedCountryString, so the country
	 * listener must set that field first.
	 */
	private int getProvinceId(String provinceName){
		for(DIDCitiesInfo dcI: countries){
			if(dcI.countryName.equals(selectedCountryString)){
				for(DIDCitiesInfo.Provinces provinces:dcI.provinces){
					if(provinces.provinceName.equals(provinceName))
						return provinces.provinceId;
				}
			}
		}
		return -1;
	}

	/**
	 * Same search as getProvinceId but returns the province code, or an empty string when nothing
	 * matches.
	 */
	private String getProvinceCode(String provinceName){
		for(DIDCitiesInfo dcI: countries){
			if(dcI.countryName.equals(selectedCountryString)){
				for(DIDCitiesInfo.Provinces provinces:dcI.provinces){
					if(provinces.provinceName.equals(provinceName))
						return provinces.code;
				}
			}
		}
		return "";
	}

	/**
	 * Matches the country by id rather than name; if no country matches, the spinner holds only
	 * the prompt.
	 */
	private void setProvinicesList(int countryId){
		selectProvList = new ArrayList<String>();
		for(DIDCitiesInfo dcI: countries){
			if(dcI.countryId == countryId){
				for(DIDCitiesInfo.Provinces provinces:dcI.provinces){
					selectProvList.add(provinces.provinceName);
				}
			}
		}
		selectProvList.add(0, "Select Province");
		mAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, selectProvList);
		mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnProv.setAdapter(mAdapter);
		spnProv.setSelection(0, false);

		spnProv.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				// A province change releases the numbers offered for the old city, just as a
				// country change does.
				releaseAllDIDs();

				if(position!=0){
					// The code, not the display name, goes into selectedProvinceString and into
					// the account map under "province".
					String currentItemString = getProvinceCode(selectProvList.get(position).toString());
					selectedProvinceId = getProvinceId(selectProvList.get(position).toString());
					System.out.println("Province ID: " + selectedProvinceId);

					if(selectedProvinceId!=-1){
						selectedProvinceString = currentItemString;
						CreateAccountActivity.createAccInfo.put("province", selectedProvinceString);
						setCitiesList(selectedCountryId, selectedProvinceId);
						spnCity.setVisibility(View.VISIBLE);
						btnContinue.setVisibility(View.GONE);
						spnCity.setEnabled(true);
						spnCity.setSelection(0, false);


					} else {
						if(CreateAccountActivity.isInstanciated()){
							CreateAccountActivity.instance().showDialogWithAction(CreateAccountActivity.DIALOG_NULL_ACTION, 
									getString(R.string.error), getString(R.string.cant_find_province_id));
						}
						spnNumber.setVisibility(View.GONE);
						spnCity.setVisibility(View.GONE);
						btnContinue.setVisibility(View.GONE);
						spnNumber.setEnabled(false);
						spnCity.setEnabled(false);
					}
				} else {
					spnNumber.setVisibility(View.GONE);
					spnCity.setVisibility(View.GONE);
					btnContinue.setVisibility(View.GONE);
					spnNumber.setEnabled(false);
					spnCity.setEnabled(false);
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

	}

	/**
	 * Walks country, then province code, then city; city names are matched ignoring case, while
	 * country and province names need an exact match.
	 */
	private int getCityId(String cityName){
		for(DIDCitiesInfo dcI: countries){
			if(dcI.countryName.equals(selectedCountryString)){
				for(DIDCitiesInfo.Provinces provinces:dcI.provinces){
					if(provinces.code.equals(selectedProvinceString)){
						for(DIDCitiesInfo.Provinces.City cities:provinces.cities){
							if(cities.cityName.equalsIgnoreCase(cityName))
								return cities.cityId;
						}
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Uses the ids resolved at the two earlier levels, so it shows only the cities of the chosen
	 * province.
	 */
	private void setCitiesList(int countryId, int provinceId){
		selectCityList = new ArrayList<String>();
		for(DIDCitiesInfo dcI: countries){
			if(dcI.countryId == countryId){
				for(DIDCitiesInfo.Provinces provinces:dcI.provinces){
					if(provinces.provinceId==provinceId){
						for(DIDCitiesInfo.Provinces.City cities:provinces.cities){
							selectCityList.add(cities.cityName);
						}
					}
				}
			}
		}
		selectCityList.add(0, "Select City");
		mAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, selectCityList);
		mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnCity.setAdapter(mAdapter);
		spnCity.setSelection(0, false);

		spnCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				// release old DIDS if any
				releaseAllDIDs();


				if(position!=0){
					String currentItemString = selectCityList.get(position).toString();
					selectedCityId = getCityId(currentItemString);
					System.out.println("City ID: " + selectedCityId);

					if(selectedCityId!=-1){
						selectedCityString = currentItemString;
						CreateAccountActivity.createAccInfo.put("city", selectedCityString);

						// Uses the cancelable show overload, unlike the initial load; setLists
						// dismisses it when the numbers arrive.
						progressDialog = ProgressDialog.show(getActivity(), getString(R.string.loading), getString(R.string.please_wait));
						// Ids are sent as strings in the order country, province, city; the answer
						// returns through setLists with type 2.
						new WebService.getNumbersList(SelectDIDFragment.this).execute(String.valueOf(selectedCountryId), String.valueOf(selectedProvinceId), String.valueOf(selectedCityId));
						btnContinue.setVisibility(View.GONE);
					} else {
						if(CreateAccountActivity.isInstanciated()){
							CreateAccountActivity.instance().showDialogWithAction(CreateAccountActivity.DIALOG_NULL_ACTION, 
									getString(R.string.error), getString(R.string.cant_find_city_id));
						}
						spnNumber.setVisibility(View.GONE);
						btnContinue.setVisibility(View.GONE);
						btnContinue.setVisibility(View.GONE);
						spnNumber.setEnabled(false);
					}
				} else {
					spnNumber.setVisibility(View.GONE);
					btnContinue.setVisibility(View.GONE);
					btnContinue.setVisibility(View.GONE);
					spnNumber.setEnabled(false);
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

	}

	/**
	 * This function takes in a string as input, but if the input is empty
	 * then it releases the pending unused DIDs, if any
	 * @param number
	 */
	void releaseUnusedDIDs(String number) {
		// Three cases: no pending list and a blank number sends nothing; no pending list and a
		// non-blank number sends just that number; with a pending list the number is added only
		// when its trimmed length is greater than one.
		if(numsToRelease==null || numsToRelease.size()==0){
			if(number.trim().length()<1){
				numsToRelease = null;
				return;
			} else {
				numsToRelease = new ArrayList<String>();
				numsToRelease.add(number);
			}

		} else {
			if(number.trim().length()>1)
				numsToRelease.add(number);
		}
		System.out.println("Nums to release "+ numsToRelease.toString());
		createAccountActivity.callReleaseDIDS(numsToRelease);
		// Cleared after sending so a later call cannot release the same numbers again.
		numsToRelease = null;
	}

	/**
	 * Calls callReleaseDIDS in CreateAccountActivity
	 */
	void releaseAllDIDs(){
		// Size above one means at least one real number besides the prompt; nothing happens unless
		// the host is CreateAccountActivity.
		if(selectNumList!=null && selectNumList.size()>1){
			if(getActivity() instanceof CreateAccountActivity){
				// The prompt is removed so only real numbers are sent; the list is then set to
				// null so later selection changes don't release them twice.
				selectNumList.remove(0);				
				CreateAccountActivity shell = (CreateAccountActivity) getActivity();
				shell.callReleaseDIDS(selectNumList);
				selectNumList = null;
			}
		}
	}
}
