/*
 * Serializable profile record whose only logic, getName, picks a display name from the name
 * fields.
 */
package com.talvovik.cardholder.android.model;

import com.talvovik.cardholder.android.common.utils.StringHelper;

import java.io.Serializable;

public class User implements Serializable {
    public static final String GENDER_MALE = "Male";
    public static final String GENDER_FEMALE = "Female";
    public static final String GENDER_OTHER = "Other";

    public int id;
    public String code;
    public String device_udid;
    public String name;
    public String first_name;
    public String last_name;
    public String email;
    public String phone;
    public String photo_url;
    public String birthday;
    public int age;
    public String city;
    public String zipcode;
    public String country;
    public String gender;
    public String language;
    public boolean email_verified;
    public boolean phone_verified;
    public boolean complete_profile;

    /**
     * Prefers name; otherwise it joins first_name and last_name with a space when at least one is
     * non-empty, and returns an empty string when all three are empty.
     */
    public String getName() {
        String ret = "";
        if (!StringHelper.isEmpty(name)) {
            return name;
        }
        if (!(StringHelper.isEmpty(first_name) && StringHelper.isEmpty(last_name))) {
            String fullName = first_name + " " + last_name;
            // A join longer than 50 characters is cut to its first 49, e.g. a 60-character join
            // yields 49 characters, while exactly 50 is kept whole.
            if (fullName.length() > 50)
                ret = fullName.substring(0, 49);
            else
                ret = fullName;
        }
        return ret;
    }
}
