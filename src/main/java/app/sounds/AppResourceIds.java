/*
 * Groups named int identifiers as static final constants. The class is final and has a private
 * constructor, so it can never be instantiated and serves only as a namespace. Java copies
 * compile-time constants like these into the code that reads them. Changing a value here therefore
 * takes effect only after that code is rebuilt.
 */
package app.sounds;

public final class AppResourceIds {
    /**
     * From here to test_3, each value is exactly one greater than the one before it, in
     * declaration order.
     */
    public static final int a_new_lang_template = 2131820544;
    /**
     * The ccp_ entries are named after languages and run in alphabetical order up to
     * ccp_vietnamese.
     */
    public static final int ccp_afrikaans = 2131820545;
    public static final int ccp_arabic = 2131820546;
    public static final int ccp_bengali = 2131820547;
    public static final int ccp_chinese_simplified = 2131820548;
    public static final int ccp_chinese_traditional = 2131820549;
    public static final int ccp_czech = 2131820550;
    public static final int ccp_danish = 2131820551;
    public static final int ccp_dutch = 2131820552;
    public static final int ccp_english = 2131820553;
    public static final int ccp_farsi = 2131820554;
    public static final int ccp_french = 2131820555;
    public static final int ccp_german = 2131820556;
    public static final int ccp_greek = 2131820557;
    public static final int ccp_gujarati = 2131820558;
    public static final int ccp_hebrew = 2131820559;
    public static final int ccp_hindi = 2131820560;
    public static final int ccp_indonesia = 2131820561;
    public static final int ccp_italian = 2131820562;
    public static final int ccp_japanese = 2131820563;
    public static final int ccp_kazakh = 2131820564;
    public static final int ccp_korean = 2131820565;
    public static final int ccp_marathi = 2131820566;
    public static final int ccp_polish = 2131820567;
    public static final int ccp_portuguese = 2131820568;
    public static final int ccp_punjabi = 2131820569;
    public static final int ccp_russian = 2131820570;
    public static final int ccp_slovak = 2131820571;
    public static final int ccp_slovenian = 2131820572;
    public static final int ccp_spanish = 2131820573;
    public static final int ccp_swedish = 2131820574;
    public static final int ccp_tagalog = 2131820575;
    public static final int ccp_turkish = 2131820576;
    public static final int ccp_ukrainian = 2131820577;
    public static final int ccp_urdu = 2131820578;
    public static final int ccp_uzbek = 2131820579;
    public static final int ccp_vietnamese = 2131820580;
    public static final int keep = 2131820581;
    public static final int keep_ccp = 2131820582;
    public static final int license = 2131820583;
    public static final int license_cpu_features = 2131820584;
    public static final int license_opus = 2131820585;
    /**
     * The predef_back_ entries form their own block of five consecutive values.
     */
    public static final int predef_back_birds = 2131820586;
    public static final int predef_back_blabla = 2131820587;
    public static final int predef_back_fail = 2131820588;
    public static final int predef_back_farm2 = 2131820589;
    public static final int predef_back_running = 2131820590;
    public static final int test = 2131820591;
    public static final int test_2 = 2131820592;
    public static final int test_3 = 2131820593;

    /**
     * Private so that no instance can be created; all members are static.
     */
    private AppResourceIds() {
    }
}
