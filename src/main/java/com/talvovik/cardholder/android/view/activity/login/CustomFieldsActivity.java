/*
 * Walks the user through the current event's custom fields one screen at a time and sends the
 * answers to the server. setupCustomFields parses a cached JSON array into one input view per
 * usable entry and fills three parallel lists (fields, titles, views) plus a map from key to the
 * same CustomField objects. Each view's listener writes its value into that shared CustomField,
 * which is how the Continue button's validation and the final upload see what was entered. The
 * index advances per click, and after the last field the map is posted as a JSON object. On
 * success the returned event connection is cached and the screen closes.
 */
package com.talvovik.cardholder.android.view.activity.login;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.talvovik.cardholder.android.R;
import com.talvovik.cardholder.android.common.cache.CachedData;
import com.talvovik.cardholder.android.common.utils.DeviceUtil;
import com.talvovik.cardholder.android.common.utils.StringHelper;
import com.talvovik.cardholder.android.controller.api.ApiClient;
import com.talvovik.cardholder.android.model.CustomField;
import com.talvovik.cardholder.android.model.EventConnection;
import com.talvovik.cardholder.android.view.activity.base.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Displays the custom fields of the current event one at a time. The following field types can be displayed:
 *
 1. "1": Single-line text box
 2. "2": Multiple-line text box
 3. "3": Check box
 4. "4": Radio button
 5. "5": Dropdown menu
 *
 * When the button is clicked the current field is checked; after the last field the data is submitted to the server in JSON format.
 *
 * The event connection received from the server is cached on the device.
 * If there is a problem when submitting the custom fields then an error message is displayed.
 */

public class CustomFieldsActivity extends BaseActivity {

    public static final String TAG = "CustomFieldsActivity";

    // UIs
    private TextView txtHeader, txtTitle;
    private LinearLayout layoutCustomFields;
    /**
     * Position of the field on screen. It indexes all three lists, which each parsing case grows
     * together, so they stay the same length.
     */
    private int index;

    // DATA
    private List<CustomField> lstCustomFields;
    /**
     * Holds the same CustomField objects as lstCustomFields, keyed by field key. With a duplicate
     * key only the later field stays here, and every listener for that key writes to it.
     */
    private Map<String, CustomField> mapCustomFields;
    private List<String> lstCustomFieldTitles;
    /**
     * Views are built once and kept here, so text, ticks and selections persist while other fields
     * are shown.
     */
    private List<View> lstCustomFieldViews;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_fields);

        // Must run before initUI, because initUI fills the collections created here.
        initVariable();
        initUI();
    }

    // DATA
    private void initVariable() {

        mapCustomFields = new HashMap<>();
        lstCustomFields = new ArrayList<>();
        lstCustomFieldTitles = new ArrayList<>();
        lstCustomFieldViews = new ArrayList<>();

        index = 0;
    }

    // UI
    private void initUI() {

        // The toolbar's navigation action closes the screen, but the back button is then hidden,
        // so users move forward only through Continue.
        setActionBar(findViewById(R.id.toolbar), false, true, view -> CustomFieldsActivity.this.finish());
        showBackButton(false);

        txtHeader = findViewById(R.id.txt_header);
        txtTitle = findViewById(R.id.txt_title);
        layoutCustomFields = findViewById(R.id.layout_custom_fields);

        Button btnContinue = findViewById(R.id.btn_continue);
        // Clicks reach onClick, which runs the current field's validation.
        btnContinue.setOnClickListener(this);

        setupCustomFields();
        // Shows index 0 once parsing has filled the lists.
        showCustomFields();
    }

    // OFFLINE DATA
    private void setupCustomFields() {

        // With no stored definitions, the info is marked complete and the activity is asked to
        // finish.
        String paCustomFields = CachedData.getString("pa_custom_fields", "");

        if (StringHelper.isEmpty(paCustomFields)) {
            CachedData.setBoolean("is_complete_info", true);
            finish();
        }

        // One shared LayoutParams instance is applied to every generated view: full width, height
        // wrapping the content.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(0, 0, 0, 0);

        // Only "es" selects the Spanish titles; any other language falls back to the English ones.
        String sCurrentLang = DeviceUtil.getLanguage();

        try {
            JSONArray jsonArray = new JSONArray(paCustomFields);

            if (jsonArray.length() == 0) {
                CachedData.setBoolean("is_complete_info", true);
                finish();
            }

            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject obj = jsonArray.getJSONObject(i);
                if (obj == null) continue;

                // An entry missing any of these four keys is skipped entirely and never appears as
                // a step.
                if (!obj.has("type")) continue;
                if (!obj.has("key")) continue;
                if (!obj.has("title_en")) continue;
                if (!obj.has("title_es")) continue;

                final String title = sCurrentLang.equals("es") ? obj.getString("title_es") : obj.getString("title_en");
                final String key = obj.getString("key");

                CustomField customField = new CustomField();
                customField.key = key;
                customField.title = title;
                // "required" is optional in the JSON; when it is absent the field is optional.
                customField.required = obj.has("required") && obj.getBoolean("required");

                String fieldTitle;
                // The label gets a localized suffix, for example "Name (required)". Checkboxes do
                // not use this label.
                if (customField.required) {
                    fieldTitle = title + " (" + getString(R.string.required) + ")";
                } else {
                    fieldTitle = title + " (" + getString(R.string.optional) + ")";
                }

                final int type = obj.getInt("type");
                // A type outside 1 to 5 matches no case, so that entry adds nothing to the lists.
                switch (type) {
                    case 1: {
                        final EditText input = new EditText(this);
                        input.setLayoutParams(params);
                        // The view id is the JSON position times 1000, so the entry at position 3
                        // gets 3000.
                        input.setId(i * 1000);
                        input.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

                            @Override
                            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

                            @Override
                            public void afterTextChanged(Editable editable) {
                                // The value is looked up by key rather than captured, so it lands
                                // in whatever object the map holds for that key.
                                CustomField customField = mapCustomFields.get(key);
                                if (customField == null) return;
                                customField.value = editable.toString();
                                mapCustomFields.put(key, customField);
                            }
                        });

                        mapCustomFields.put(key, customField);
                        lstCustomFields.add(customField);
                        lstCustomFieldTitles.add(fieldTitle);
                        lstCustomFieldViews.add(input);
                        break;
                    }
                    case 2: {
                        final EditText input = new EditText(this);
                        input.setLayoutParams(params);
                        input.setId(i * 1000);
                        input.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

                            @Override
                            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

                            @Override
                            public void afterTextChanged(Editable editable) {
                                CustomField customField = mapCustomFields.get(key);
                                if (customField == null) return;
                                customField.value = editable.toString();
                                mapCustomFields.put(key, customField);
                            }
                        });
                        // Same as type 1 except multi-line input. Its height comes from "rows".
                        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                        // A missing or non-positive "rows" gives one line; "rows": 4 gives four
                        // lines.
                        int lines = obj.has("rows") && obj.getInt("rows") > 0 ? obj.getInt("rows") : 1;
                        input.setLines(lines);

                        mapCustomFields.put(key, customField);
                        lstCustomFields.add(customField);
                        lstCustomFieldTitles.add(fieldTitle);
                        lstCustomFieldViews.add(input);
                        break;
                    }
                    case 3: {
                        final CheckBox checkBox = new CheckBox(this);
                        checkBox.setLayoutParams(params);
                        checkBox.setId(i * 1000);
                        // The box shows its own title, so an empty title is queued below and
                        // showCustomFields hides the header label.
                        checkBox.setText(title);
                        checkBox.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                            CustomField customField1 = mapCustomFields.get(key);
                            if (customField1 == null) return;
                            // A checkbox stores a Boolean. An untouched box that never fired keeps
                            // its initial value, but a box that was unticked holds false, which
                            // the required check refuses like null.
                            customField1.value = isChecked;
                            mapCustomFields.put(key, customField1);
                        });

                        mapCustomFields.put(key, customField);
                        lstCustomFields.add(customField);
                        lstCustomFieldTitles.add("");
                        lstCustomFieldViews.add(checkBox);
                        break;
                    }
                    case 4: {
                        RadioGroup radioGroup = new RadioGroup(this);
                        radioGroup.setLayoutParams(params);
                        radioGroup.setId(i * 1000);

                        // Types 4 and 5 need a "values" array. If it is missing, getJSONArray
                        // throws, and the outer catch ends parsing.
                        JSONArray jsonValues = obj.getJSONArray("values");
                        for (int valueIndex = 0; valueIndex < jsonValues.length(); valueIndex++) {
                            JSONObject subObj = jsonValues.getJSONObject(valueIndex);
                            // Each option needs "value_es" or "value_en", matching the language
                            // chosen above.
                            String valueTitle = sCurrentLang.equals("es") ? subObj.getString("value_es") : subObj.getString("value_en");

                            RadioButton radioButton = new RadioButton(this);
                            radioButton.setText(valueTitle);
                            // The button id is the field's JSON position times 1000 plus the
                            // option position plus one, so option 2 of the field at position 3
                            // gets id 3003 and no option shares the group's id 3000. This decoding
                            // holds only while a field has fewer than 999 options.
                            radioButton.setId(i * 1000 + valueIndex + 1);
                            radioGroup.addView(radioButton);
                        }
                        // The button id encodes the value position plus one in its last three digits
                        radioGroup.setOnCheckedChangeListener((radioGroup1, checkedId) -> {
                            // For id 3003 this gives 2, the option's position in "values". The
                            // option's "number" is stored, not that position.
                            int number = checkedId % 1000 - 1;
                            try {
                                // If the decoded position is outside "values", getJSONObject
                                // throws, and the catch leaves the previous value in place.
                                JSONObject subObj = jsonValues.getJSONObject(number);

                                CustomField customField1 = mapCustomFields.get(key);
                                if (customField1 == null) return;
                                customField1.value = String.valueOf(subObj.getInt("number"));
                                mapCustomFields.put(key, customField1);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        });

                        // Until a button is picked the value stays null, so a required radio group
                        // blocks Continue.
                        mapCustomFields.put(key, customField);
                        lstCustomFields.add(customField);
                        lstCustomFieldTitles.add(fieldTitle);
                        lstCustomFieldViews.add(radioGroup);
                        break;
                    }
                    case 5: {
                        JSONArray jsonValues = obj.getJSONArray("values");

                        List<String> lstValues = new ArrayList<>();
                        for (int valueIndex = 0; valueIndex < jsonValues.length(); valueIndex++) {
                            JSONObject subObj = jsonValues.getJSONObject(valueIndex);
                            String valueTitle = sCurrentLang.equals("es") ? subObj.getString("value_es") : subObj.getString("value_en");
                            lstValues.add(valueTitle);
                        }
                        String[] arrValues = lstValues.toArray(new String[lstValues.size()]);

                        // Option labels come from "values" in order, so a spinner position equals
                        // the position in jsonValues.
                        Spinner spinner = new Spinner(this);
                        spinner.setLayoutParams(params);
                        spinner.setId(i * 1000);

                        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                                android.R.layout.simple_spinner_dropdown_item, arrValues);
                        spinner.setAdapter(adapter);
                        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                                try {
                                    JSONObject subObj = jsonValues.getJSONObject(position);
                                    CustomField customField1 = mapCustomFields.get(key);
                                    if (customField1 == null) return;
                                    // The selected option's "number" is stored as a String, the
                                    // same form the radio group uses.
                                    customField1.value = String.valueOf(subObj.getInt("number"));
                                    mapCustomFields.put(key, customField1);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            @Override
                            public void onNothingSelected(AdapterView<?> arg0) {}
                        });
                        // Preselects the first option's number, stored as an Integer. Because it
                        // is neither null nor "", a required dropdown passes validation even if
                        // the user never opens it.
                        if (jsonValues.length() > 0) customField.value = jsonValues.getJSONObject(0).getInt("number");

                        mapCustomFields.put(key, customField);
                        lstCustomFields.add(customField);
                        lstCustomFieldTitles.add(fieldTitle);
                        lstCustomFieldViews.add(spinner);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            CachedData.setBoolean("is_complete_info", true);
            finish();
        }
    }

    // EVENTS
    @Override
    public void onClick(View v) {
        super.onClick(v);

        if (v.getId() == R.id.btn_continue) {
            checkValidation();
        }
    }

    private void showCustomFields() {

        final int size = lstCustomFields.size();

        // Checks all three lists, so an empty result or a bad index logs the problem and leaves
        // the screen unchanged.
        if (index < 0 || index >= lstCustomFields.size() || index >= lstCustomFieldTitles.size() || index >= lstCustomFieldViews.size()) {
            Log.e(TAG, "Index out of bounds: " + index);
            return;
        }

        // The progress text is one-based. For index 0 of 3 fields the argument is "1/3".
        txtHeader.setText(String.format(getString(R.string.additional_info), String.format("%s/%s", (index + 1), size)));

        String title = lstCustomFieldTitles.get(index);
        View view = lstCustomFieldViews.get(index);

        if (title == null || view == null) return;

        if (StringHelper.isEmpty(title)) {
            txtTitle.setVisibility(View.GONE);
        } else {
            txtTitle.setVisibility(View.VISIBLE);
            txtTitle.setText(title);
        }

        // Only one field view is attached at a time. The previous one is detached but kept in the
        // list.
        layoutCustomFields.removeAllViews();
        layoutCustomFields.addView(view);
    }

    /**
     * Validates only the field on screen, then either shows the next one or uploads after the
     * last.
     */
    private void checkValidation() {

        int size = lstCustomFields.size();

        if (index < 0 || index >= size) {
            Log.e(TAG, "Index out of bounds: " + index);
            return;
        }

        CustomField customField = lstCustomFields.get(index);
        if (customField == null) {
            Log.e(TAG, "Custom field is null at index: " + index);
            // --size turns the count into the last index. With 3 fields, index 2 uploads, and
            // index 0 or 1 moves on.
            if (index == --size) uploadCustomFields();
            else {
                index++;
                showCustomFields();
            }
            return;
        }

        if (customField.required) {
            // A required field is refused when it is null, an empty string, or Boolean false,
            // which covers empty text, an unchosen radio option and an unticked checkbox. Optional
            // fields always pass.
            if (customField.value == null || "".equals(customField.value) || Boolean.FALSE.equals(customField.value)) {
                Toast.makeText(this, R.string.error_input_fields, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        if (index == --size) uploadCustomFields();
        else {
            index++;
            showCustomFields();
        }
    }

    /**
     * Builds a key-to-value JSON object from the map. Iteration order is that of the HashMap,
     * which does not matter for JSON object keys.
     */
    private void uploadCustomFields () {

        String body = "";
        try {
            JSONObject jsonObject = new JSONObject();

            Iterator it = mapCustomFields.values().iterator();
            while (it.hasNext()) {
                CustomField customField = (CustomField) it.next();

                if (customField.required) {
                    // A required field with no value is left out. For an optional field, a null
                    // value removes its key in the JSON object, so untouched optional fields are
                    // also omitted.
                    if (customField.value == null || "".equals(customField.value)) continue;
                }
                // Values go out in their stored form: Boolean for checkboxes, Strings for text and
                // option numbers, and an Integer for an untouched dropdown.
                jsonObject.put(customField.key, customField.value);
            }

            // If building the object throws, body stays the empty string and that is what gets
            // sent.
            body = jsonObject.toString();
            Log.e(TAG, body);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // When offline the index stays on the last field, so pressing Continue again retries the
        // upload.
        if (!DeviceUtil.isOnline(this)) {
            Toast.makeText(this, R.string.error_internet_connection, Toast.LENGTH_SHORT).show();
            return;
        }

        // The dialog shown here is hidden on every exit path below: response, failure and
        // exception.
        showProgressDialog(true);

        try {

            RequestBody requestBody = RequestBody.create(body, ApiClient.MEDIA_TYPE);
            // The event id comes from the cache, and an empty string is used when none is stored.
            String eventUid = CachedData.getString("current_event_uid", "");

            ApiClient.getService().updateCustomFields(eventUid, requestBody).enqueue(new Callback<EventConnection>() {
                @Override
                public void onResponse(Call<EventConnection> call, Response<EventConnection> response) {

                    showProgressDialog(false);

                    EventConnection eventConn = response.body();

                    if (response.isSuccessful() && eventConn != null) {

                        // The returned connection is cached before the screen closes, so later
                        // screens can read it.
                        CachedData.setEventConnection(eventConn);

                        finish();

                    } else {

                        String sError = getString(R.string.something_went_wrong);
                        // The server's error text is preferred over the generic message when an
                        // error body exists.
                        if (response.errorBody() != null) sError = ApiClient.getError(response.errorBody());
                        Toast.makeText(CustomFieldsActivity.this, sError, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<EventConnection> call, Throwable t) {

                    showProgressDialog(false);
                    call.cancel();
                    Toast.makeText(CustomFieldsActivity.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                }
            });

        } catch (final Exception e) {

            showProgressDialog(false);
            e.printStackTrace();
        }
    }
}
