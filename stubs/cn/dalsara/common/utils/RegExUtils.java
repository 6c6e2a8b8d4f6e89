// Stand-in for the maker's library cn.dalsara.common, which no registry serves.
package cn.dalsara.common.utils;

import java.util.regex.Pattern;

public final class RegExUtils {

    /**
     * An acceptable password: 6 to 20 characters, none of them white space.
     */
    private static final Pattern PASSWORD = Pattern.compile("^\\S{6,20}$");

    private RegExUtils() {
    }

    public static boolean isPassword(String password) {
        return password != null && PASSWORD.matcher(password).matches();
    }
}
