package mycommon;

import java.util.HashMap;
import java.util.Map;

/**
 * This class encapsulates information related to the value of "frag" field in the options.
 * It supports both old-style and new-style "frag" values. All old-style "frag" integers
 * are converted to corresponding Strings when creating instances.
 *
 * New-style "frag" values are Strings:
 *  frag:cid
 *  frag:toftof
 *  frag:qtof_hcd
 *  frag:etd
 *  frag:ecd
 *  frag:ethcd
 *  frag:netd
 *  frag:uvpd
 *  frag:nuvpd
 *  frag:hcd, frag:etd
 *  frag:cid, frag:etd
 *  frag:cid, frag:hcd
 *  frag:hcd, frag:ethcd
 *  ma:ftms, ma:itms
 *
 * Some of the values can contain a comma (","), e.g. "frag:hcd, frag:etd". This value designates
 * a complex MachineType (note that the phrase "complex" here does not refer to the complex math
 * numbers). Complex MachineType has methods firstComponentDescription() and secondComponentDescription().
 *
 * This class does not implement immutability contract.
 */
public class MachineType {

	public static final String kCID = "frag:cid";
	public static final String kTOF_TOF = "frag:toftof";
	public static final String kQTOF_HCD = "frag:qtof_hcd";
	public static final String kETD = "frag:etd";
	public static final String kECD = "frag:ecd";
	public static final String kEThcD = "frag:ethcd";
	public static final String kNETD = "frag:netd";
	public static final String kUVPD = "frag:uvpd";
	public static final String kNUVPD = "frag:nuvpd";
	public static final String kHCDnETD = "frag:hcd, frag:etd";
	public static final String kCIDnETD = "frag:cid, frag:etd";
	public static final String kCIDnHCD = "frag:cid, frag:hcd";
	public static final String kHCDnEThCD = "frag:hcd, frag:ethcd";
	public static final String kUseHeaders = "ma:ftms, ma:itms";

	private static Map<String, String> createIdToDescriptionMap() {
		Map<String, String> result = new HashMap<String, String>();
		result.put(kCID, "CID low energy");
		result.put(kTOF_TOF, "TOF-TOF");
		result.put(kQTOF_HCD, "QTOF / HCD");
		result.put(kETD, "ETD");
		result.put(kECD, "ECD");
		result.put(kEThcD, "EThcD");
		result.put(kNETD, "NETD");
		result.put(kUVPD, "UVPD");
		result.put(kNUVPD, "NUVPD");
		result.put(kHCDnETD, "Both: HCD & ETD");
		result.put(kCIDnETD, "Both: CID & ETD");
		result.put(kCIDnHCD, "Both: CID & HCD");
		result.put(kHCDnEThCD, "Both: HCD & EThcD");
		result.put(kUseHeaders, "Use Thermo scan headers");

		return result;
	}

	public static String descriptionById(String id) {
		// "frag:ethcd" -> "EThcD" etc
		Map<String, String> idToDescriptionMap = createIdToDescriptionMap();
		return idToDescriptionMap.getOrDefault(id, "- Unknown MachineType -");
	}

	/**
	 * Creates a MachineType object corresponding to the input value of early "frag" integer options.
	 * Unknown values are mapped to "unknown" without throwing exceptions.
	 * @param oldIntValue
	 * @param veryOldVersion
	 * @return A MachineType object corresponding to the current oldIntValue.
	 */
	public static MachineType create(int oldIntValue, boolean veryOldVersion) {
		String[] mapping;
		// The two legacy tables differ from index 5 on: create(5, true) gives kHCDnETD, while
		// create(5, false) gives kNETD. Neither table has ECD, so the old integers are not GUI
		// combobox indices.
		if (veryOldVersion) {
			// Integer values of very old versions.
			mapping = new String[] {
					kCID,          // 0 --> CID low energy
					kTOF_TOF,      // 1 --> TOF-TOF
					kQTOF_HCD,     // 2 --> QTOF / HCD
					kETD,          // 3 --> ETD
					kEThcD,        // 4 --> EThcD
					kHCDnETD,      // 5 --> Both: HCD & ETD
					kCIDnETD,      // 6 --> Both: CID & ETD
					kCIDnHCD,      // 7 --> Both: CID & HCD
					kHCDnEThCD,    // 8 --> Both: HCD & EThcD
			};
		} else {
			// Same as `s_guiItems` of this class, but without ECD.
			mapping = new String[] {
					kCID,          // 0 --> CID low energy
					kTOF_TOF,      // 1 --> TOF-TOF
					kQTOF_HCD,     // 2 --> QTOF / HCD
					kETD,          // 3 --> ETD
					kEThcD,        // 4 --> EThcD
					kNETD,         // 5 --> NETD
					kUVPD,         // 6 --> UVPD
					kNUVPD,        // 7 --> NUVPD
					kHCDnETD,      // 8 --> Both: HCD & ETD
					kCIDnETD,      // 9 --> Both: CID & ETD
					kCIDnHCD,      // 10 --> Both: CID & HCD
					kHCDnEThCD,    // 11 --> Both: HCD & EThcD
					kUseHeaders    // 12 --> Use Thermo scan headers
			};
		}

		// Negative or too-large values give the id "unknown", for which isValid() is false.
		String id = "unknown";
		if (oldIntValue >= 0 && oldIntValue < mapping.length) {
			id = mapping[oldIntValue];
		}
		return new MachineType(id);
	}

	public static MachineType[] comboBoxItems() {
		// The order matches the order of `s_guiItems` of this class.
		MachineType[] result = new MachineType[s_guiItems.length];
		for (int i = 0; i < s_guiItems.length; i++) {
			result[i] = new MachineType(s_guiItems[i]);
		}
		return result;
	}

	public static MachineType defaultMachineType() {
		// QTOF / HCD
		return new MachineType(kQTOF_HCD);
	}

/* ----------Instance methods---------- */

	private String m_id;

	public MachineType(String id) {
		// Only the ends are trimmed, so " frag:cid " equals kCID, but "frag:hcd,frag:etd" without
		// the space matches no known id. A null id throws NullPointerException.
		this.m_id = id.trim();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		// Requires the exact same class, so a subclass instance never equals a MachineType.
		if (obj.getClass() != this.getClass()) {
			return false;
		}
		MachineType other = (MachineType)obj;
		return (m_id.equals(other.m_id));
	}

	public String id() {
		return m_id;
	}

	public String description() {
		return MachineType.descriptionById(m_id);
	}

	/**
	 * Any id with a comma counts as complex, including kUseHeaders and unrecognized ids.
	 */
	public boolean isComplex() {
		// Complex machine types contain a comma in their identifiers.
		return this.m_id.contains(",");
	}

	/**
	 * Returns true iff the current machine type has a known value.
	 * @return True iff the current machine type has a known value.
	 */
	public boolean isValid() {
		// Validity is membership in s_guiItems, so kECD is valid even though create() never
		// returns it.
		for (int i = 0; i < s_guiItems.length; i++) {
			if (s_guiItems[i].equals(m_id)) {
				return true;
			}
		}
		return false;
	}

	public String firstComponentDescription() {
		switch (m_id) {
			case kHCDnETD: return "HCD";
			case kCIDnETD: return "CID";
			case kCIDnHCD: return "CID";
			case kHCDnEThCD: return "HCD";
			case kUseHeaders: return "FTMS";
			// Non-complex ids have no components and return "".
			default: return new String();
		}
	}

	public String secondComponentDescription() {
		switch (m_id) {
			case kHCDnETD: return "ETD";
			case kCIDnETD: return "ETD";
			case kCIDnHCD: return "HCD";
			case kHCDnEThCD: return "EThcD";
			case kUseHeaders: return "ion trap";
			default: return new String();
		}
	}

	@Override
	public String toString() {
		// Returns the human-readable description, which is what the combobox shows.
		return description();
	}

/* ----------The class resources---------- */

	// The list of machine types offered in the GUI combobox.

	private static final String[] s_guiItems = new String[] {
			kCID,          // 0 --> CID low energy
			kTOF_TOF,      // 1 --> TOF-TOF
			kQTOF_HCD,     // 2 --> QTOF / HCD
			kETD,          // 3 --> ETD
			kECD,	       // 4 --> ECD
			kEThcD,        // 5 --> EThcD
			kNETD,         // 6 --> NETD
			kUVPD,         // 7 --> UVPD
			kNUVPD,        // 8 --> NUVPD
			kHCDnETD,      // 9 --> Both: HCD & ETD
			kCIDnETD,      // 10 --> Both: CID & ETD
			kCIDnHCD,      // 11 --> Both: CID & HCD
			kHCDnEThCD,    // 12 --> Both: HCD & EThcD
			kUseHeaders    // 13 --> Use Thermo scan headers
	};
}
