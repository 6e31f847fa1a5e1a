/*
 * Parses a language tag such as an Accept-Language entry into a lowercased language and an
 * uppercased country.
 */
package jp.norsavia.weppli;

/**
 * @see jp.norsavia.weppli.IHttpWebletRequest#getLocale
 * @see jp.norsavia.weppli.IHttpWebletRequest#getLocales
 */
public class WebLocale
{
    String language = "";
    String country = "";

    public WebLocale(String accept_lang)
    {
        // Splits at the first hyphen only: "en-us" gives "en" and "US", "zh-hant-tw" gives "zh"
        // and "HANT-TW", and "EN" gives "en" with an empty country.
        int delemit_ptr = accept_lang.indexOf("-");
        if (delemit_ptr != -1) {
            this.language = accept_lang.substring(0, delemit_ptr).toLowerCase();
            this.country = accept_lang.substring(delemit_ptr + 1).toUpperCase();
        } else {
            this.language = accept_lang.toLowerCase();
        }
    }

    public String getLanguage()
    {
        return this.language;
    }

    public String getCountry()
    {
        return this.country;
    }

    public String toString()
    {
        String ret_str = this.language;
        if (!this.country.equals("")) {
            ret_str += "-" + this.country;
        }
        return ret_str;
    }
}
