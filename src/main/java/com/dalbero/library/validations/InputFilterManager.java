package com.dalbero.library.validations;

import android.util.Patterns;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Checks the user's entries against a length range and a format. Each validate method returns
 * 0 when the entry passes, else the first failure in this order: 81 too short, 82 too long,
 * 83 bad format. A null entry counts as empty.
 *
 * Default rules (loadDefaultFilters):
 * - email: 5 to 100 characters ("a@b.c" is the shortest address), a plain user@host.domain address.
 * - first name, last name: 1 to 50 characters; letters of any script with their marks (Thai vowel
 *   and tone marks), spaces, '.', '-' and '\''.
 * - password: 5 to 20 characters (the change-password screen asks for more than 4); visible ASCII
 *   letters, digits and punctuation, no spaces, so a Thai keyboard left on is caught.
 */
public class InputFilterManager {

    private static final int VALID = 0;
    public static final int TOO_SHORT = 81;
    public static final int TOO_LONG = 82;
    public static final int BAD_FORMAT = 83;

    private static final String EMAIL = "email";
    private static final String FIRST_NAME = "first_name";
    private static final String LAST_NAME = "last_name";
    private static final String PASSWORD = "password";

    private static final Pattern NAME_FORMAT = Pattern.compile("[\\p{L}\\p{M} .'-]+");
    private static final Pattern PASSWORD_FORMAT = Pattern.compile("\\p{Graph}+");

    private static final Map<String, Filter> filters = new HashMap<String, Filter>();

    private static class Filter {
        final int minLength;
        final int maxLength;
        final Pattern format;

        Filter(int minLength, int maxLength, Pattern format) {
            this.minLength = minLength;
            this.maxLength = maxLength;
            this.format = format;
        }

        int validate(String input) {
            String text = (input == null) ? "" : input;
            if (text.length() < minLength) return TOO_SHORT;
            if (text.length() > maxLength) return TOO_LONG;
            if (!format.matcher(text).matches()) return BAD_FORMAT;
            return VALID;
        }
    }

    public static void loadDefaultFilters() {
        synchronized (filters) {
            filters.put(EMAIL, new Filter(5, 100, Patterns.EMAIL_ADDRESS));
            filters.put(FIRST_NAME, new Filter(1, 50, NAME_FORMAT));
            filters.put(LAST_NAME, new Filter(1, 50, NAME_FORMAT));
            filters.put(PASSWORD, new Filter(5, 20, PASSWORD_FORMAT));
        }
    }

    public static int validateEmail(String email) {
        return validate(EMAIL, email);
    }

    public static int validateFirstName(String firstName) {
        return validate(FIRST_NAME, firstName);
    }

    public static int validateLastName(String lastName) {
        return validate(LAST_NAME, lastName);
    }

    public static int validatePassword(String password) {
        return validate(PASSWORD, password);
    }

    /**
     * Loads the default rules first if nothing has loaded them yet.
     */
    private static int validate(String field, String input) {
        Filter filter;
        synchronized (filters) {
            if (filters.isEmpty()) {
                loadDefaultFilters();
            }
            filter = filters.get(field);
        }
        return filter.validate(input);
    }
}
