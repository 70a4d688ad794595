/*
 * Keeps a product's activation state (display name, activation code, demo flag and a license key
 * given at construction) and stores the registration fields and a demo string as entries in a
 * preferences node named by base, through Prefs. The save methods write entries, and the load
 * methods read them back with "" as the default. loadCodeFromPrefs rebuilds a pipe-joined code
 * from the stored fields through toCode. Nothing here sets user_display_name or activation_code
 * after their empty start, so isValid stays false until a subclass assigns a name.
 */
package mycommon;

public abstract class ActivationBase {
  // Keys name:
  static String PREF_ACTIVATION_KEY = "activation_key";

  static String PREF_FIRST = "first";
  static String PREF_LAST = "last";
  static String PREF_ORG = "org";
  static String PREF_MNFO = "mfo";

  static String PREF_DEMO_TIMEBOMB = "d_t_xx8";

  protected Prefs pref;
  protected String user_display_name = "";
  protected String activation_code = "";
  protected boolean is_demo = true;

  private String m_byosphereLicenseKey = "";

  protected ActivationBase(String base, boolean demo, String byosphereLicenseKey) {
    this.pref = new Prefs(base);
    is_demo = demo;
    m_byosphereLicenseKey = byosphereLicenseKey;
  }

  public boolean isDemo() {
    return is_demo;
  }

  public String getActivationCode() {
    return activation_code;
  }

  public String getUserDisplayName() {
    return user_display_name;
  }

  public boolean isValid() {
    // Valid means a non-empty display name, so with the initial "" this returns false.
    return (user_display_name.length() > 0);
  }

  public void saveToPrefs(String first, String last, String org, String minfo, String hash) {
    pref.put(PREF_FIRST, first);
    pref.put(PREF_LAST, last);
    pref.put(PREF_ORG, org);
    pref.put(PREF_MNFO, minfo);
    pref.put(PREF_ACTIVATION_KEY, hash);
  }

  public void saveFirstToPrefs(String first) {
    pref.put(PREF_FIRST, first);
  }

  public void saveDemoTimeBombStr(String demoStr) {
    pref.put(PREF_DEMO_TIMEBOMB, demoStr);
  }

  public String loadDemoTimeBombStr() {
    return pref.get(PREF_DEMO_TIMEBOMB, "");
  }

  public String loadFirstFromPrefs() {
    return pref.get(PREF_FIRST, "");
  }

  public String loadLastFromPrefs() {
    return pref.get(PREF_LAST, "");
  }

  // Organization
  public String loadOrgFromPrefs() {
    return pref.get(PREF_ORG, "");
  }

  // Minfo
  public String loadMfoFromPrefs() {
    return pref.get(PREF_MNFO, "");
  }

  public String loadActivationKey() {
    String ret = pref.get(PREF_ACTIVATION_KEY, "");
    return ret;
  }

  public void removeActivation() {
    // The key is blanked rather than removed, so loadActivationKey returns "" and
    // loadCodeFromPrefs then yields "".
    pref.put(PREF_ACTIVATION_KEY, "");
  }

  public String toCode(String first, String last, String org, String mnfo, String hash) {
    // Returns "" when first, last or hash is empty, while org may be empty; for example
    // ("Ann","Lee","","x","h1") gives "Ann|Lee||h1".
    if (first.length() <= 0 || last.length() <= 0 || hash.length() <= 0) {
      return "";
    }
    String ret = first + "|" + last + "|" + org + "|" + hash;
    return ret;
  }

  public String loadCodeFromPrefs() {
    String first = this.loadFirstFromPrefs();
    String last = this.loadLastFromPrefs();
    String org = this.loadOrgFromPrefs();
    String mfo = this.loadMfoFromPrefs();
    String hash = this.loadActivationKey();
    return this.toCode(first, last, org, mfo, hash);
  }

  public String getByosphereLicenseKey() {
    return m_byosphereLicenseKey;
  }
}
