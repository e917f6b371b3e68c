package eu.pelvavo.analysis.util;

/**
 * Languages that an analyzer can be chosen for, by their two-letter code as in Twitter's user
 * lang.
 */
public enum Language {

	ENGLISH("en"), GERMAN("de");

	private final String code;

	private Language(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	/**
	 * @return the language of that code, or null for an unknown, empty or null code
	 */
	public static Language fromCode(String code) {
		for (Language language : values()) {
			// Comparing from the constant's side lets a null code match nothing instead of
			// throwing.
			if (language.code.equals(code)) {
				return language;
			}
		}
		return null;
	}
}
