/*
 * Lists the 52 languages the app offers, each carrying two language codes, a numeric id, a display
 * label and a flag drawable. Declaration order matters: Language.values() feeds the spinner, so a
 * spinner position is a constant's ordinal. langId is a separate number that does not follow that
 * order; English, for example, sits between Estonian and Finnish with 115. HostActivity reads
 * getASR from the chosen second language for practice.
 */
package cyneren.translator;

public enum Language {
	Afrikaans("af", "af", 1, "Afrikaans", R.drawable.flags_afrikaans), 
	Albanian("sq", "sq", 2, "Albanian", R.drawable.flags_albanian),
	Arabic("ar", "ar_EG", 4, "Arabic", R.drawable.flags_arabic),
	Armenian("hy", "hy", 6, "Armenian", R.drawable.flags_armenian),
	/**
	 * Cebuano and Tagalog share one flag drawable, as do both Chinese entries, so a drawable does
	 * not identify a constant.
	 */
	Cebuano("ceb", "ceb", 9, "Cebuano", R.drawable.flags_cebuano_tagalog),
	Bulgarian("bg", "bg_BG", 14, "Bulgarian", R.drawable.flags_bulgarian),
	Catalan("ca", "ca_ES", 16, "Catalan", R.drawable.flags_catalan),
	/**
	 * The two codes can differ in form: getTrans gives "zh-CN" with a hyphen and getASR gives
	 * "zh_CN" with an underscore, while entries such as Afrikaans use the same short code for
	 * both.
	 */
	Chinese_Simplified("zh-CN", "zh_CN", 18, "Chinese (Simplified)", R.drawable.flags_chinese),
	Chinese_Traditional("zh-TW", "zh_TW", 20, "Chinese (Traditional)", R.drawable.flags_chinese),
	Croatian("hr", "hr_HR", 22, "Croation", R.drawable.flags_croatian),
	Czech("cs", "cs_CZ", 23, "Czech", R.drawable.flags_czechoslovakian),
	Danish("da", "da_DK", 24, "Danish", R.drawable.flags_danish),
	Dutch("nl", "nl_NL", 25, "Dutch", R.drawable.flags_dutch),
	Estonian("et", "et", 27, "Estonian", R.drawable.flags_estonian),
	English("en", "en_US", 115, "English", R.drawable.flags_english),
	Finnish("fi", "fi_FI", 29, "Finnish", R.drawable.flags_finnish),
	French("fr", "fr_FR", 30, "French", R.drawable.flags_french),
	Georgian("ka", "ka", 32, "Georgian", R.drawable.flags_georgian),
	German("de", "de_DE", 33, "German", R.drawable.flags_german),
	Greek("el", "el_GR", 34, "Greek", R.drawable.flags_greek),
	Haitian_Creole("ht", "ht", 148, "Haitian Creole", R.drawable.flags_haitian_creole),
	Hebrew("iw", "iw_IL", 38, "Hebrew", R.drawable.flags_hebrew),
	Hindi("hi", "hi_IN", 39, "Hindi", R.drawable.flags_hindi),
	Hungarian("hu", "hu_HU", 40, "Hungarian", R.drawable.flags_hungarian),
	Icelandic("is", "is", 41, "Icelandic", R.drawable.flags_icelandic),
	/**
	 * Here the two codes start differently, "id" for getTrans and "in_ID" for getASR, so one
	 * cannot be derived from the other.
	 */
	Indonesian("id", "in_ID", 43, "Indonesian", R.drawable.flags_indonesian),
	Italian("it", "it_IT", 48, "Italian", R.drawable.flags_italian),
	Japanese("ja", "ja_JP", 49, "Japanese", R.drawable.flags_japanese),
	Korean("ko", "ko_KR", 54, "Korean", R.drawable.flags_korean),
	Lao("lo", "lo", 56, "Lao", R.drawable.flags_lao),
	Latvian("lv", "lv_LV", 58, "Latvian", R.drawable.flags_latvian),
	Lithuanian("lt", "lt_LT", 60, "Lithuanian", R.drawable.flags_lithuanian),
	Malay ("ms", "ms", 64, "Malay", R.drawable.flags_malay),
	Maltese("mt", "mt", 66, "Maltese", R.drawable.flags_maltese),
	Maori("mi", "mi", 149, "Maori", R.drawable.flags_maori),
	Mongolian("mn", "mn", 69, "Mongolian", R.drawable.flags_mongolian),
	Norwegian("no", "nb_NO", 71, "Norwegian", R.drawable.flags_norwegian),
	Polish("pl", "pl_PL", 77, "Polish", R.drawable.flags_polish),
	Portuguese("pt", "pt_BR", 78, "Portuguese", R.drawable.flags_brazil),
	Romanian("ro", "ro_RO", 80, "Romanian", R.drawable.flags_romanian),
	Russian("ru", "ru_RU", 81, "Russian", R.drawable.flags_russian),
	Serbian("sr", "sr_RS", 83, "Serbian", R.drawable.flags_serbian),
	Serbo_Croatian("sh", "sh", 84, "Serbo Croatian", R.drawable.flags_serbo_croatian),
	Slovak("sk", "sk_SK", 88, "Slovak", R.drawable.flags_slovakian),
	Slovenian("sl", "sl_SI", 89, "Slovenian", R.drawable.flags_slovenian),
	Spanish("es", "es_ES", 90, "Spanish", R.drawable.flags_spanish),
	Swedish("sv", "sv_SE", 93, "Swedish", R.drawable.flags_swedish),
	Tagalog("tl", "tl", 94, "Tagalog", R.drawable.flags_cebuano_tagalog),
	Thai("th", "th_TH", 98, "Thai", R.drawable.flags_thai),
	Turkish("tr", "tr_TR", 101, "Turkish", R.drawable.flags_turkish),
	Ukrainian("uk", "uk_UA", 103, "Ukrainian", R.drawable.flags_ukranian),
	Vietnamese("vi", "vi_VN", 107, "Vietnamese", R.drawable.flags_veitnamese);
	
	/**
	 * All five are set once in the constructor and only read through the getters.
	 */
	private String transID, asrID;
	private int langId, drawable;
	/**
	 * Display text for lists, which can differ from toString, as with "Chinese (Simplified)".
	 */
	private String langDescr;
	
	Language(String transID, String asrID, int langId, String langDescr, int draw){
		this.transID = transID;
		this.asrID = asrID;
		this.langId = langId;
		this.langDescr = langDescr;
		this.drawable = draw;
	}
			
	public String getTrans(){
		return transID;
	}
	public String getASR(){
		return asrID;
	}
	public int getLangId(){
		return langId;
	}
	public String getLangDescr(){
		return langDescr;
	}
	public int getDrawable(){
		return drawable;
	}
	
	@Override
	public String toString() {
		// Builds a name from the constant itself: Chinese_Simplified becomes "Chinese Simplified"
		// and Haitian_Creole becomes "Haitian Creole", unlike getLangDescr.
		return super.toString().replace('_', ' ');
	}
}
