/*
 * Serves UI strings by id from a static Hashtable filled from one XML raw resource chosen by the
 * device language. init stores the Context that load, the lazy reload in getString and both locale
 * getters depend on, then loads at once. loadXML rebuilds the table and, for apps whose
 * description lacks the marker phrase, rewrites product names through unRC. Every failure is
 * swallowed rather than thrown.
 */
package com.bralevio.rc.PKPWR;

import android.content.Context;

import java.io.InputStream;
import java.util.Hashtable;

class Localization
{
	public static void init(Context context) {
		_context = context;
		_localeId = null;
		load();
    }
	
    /**
     * Returns an empty string, never null, when the id is missing, when the id is null (Hashtable
     * rejects null keys) or when no table could be loaded.
     */
    public static String getString(String id) {
        if(_strings == null) {
        	// Retried on every call while the table is still null, e.g. after a failed load.
        	load();
        }
        
        String rv = "";
        try {
            rv = (String)_strings.get(id);
            if(rv == null) {
            	rv = "";
            }
        } catch (Exception e) {
        }
        return rv;
    }

    public static String getCurrentLocaleID() {
        // After init, load has already set this to the chosen table's tag, such as "fr-FR", rather
        // than the raw device locale.
        if(_localeId == null) {
            _localeId = _context.getResources().getConfiguration().locale.toString();
        }
        return _localeId;
    }
    
    public static String getCurrentDeviceLocaleID() {
        if(_deviceLocaleId == null) {
            _deviceLocaleId = _context.getResources().getConfiguration().locale.toString();
        }
        return _deviceLocaleId;
    }
    
    private static void load() {
        try {
            _deviceLocaleId = _context.getResources().getConfiguration().locale.toString();
            int resourceId = R.raw.localizationenus;
            _localeId = "en-US";

            // Locales shorter than four characters, such as a bare "de", fall back to the English
            // table; otherwise only the language letters count, so "fr_CA" loads the French table
            // tagged fr-FR.
            if (_deviceLocaleId.length() >= 4) {
                String language = _deviceLocaleId.substring(0,2);

                if (language.equalsIgnoreCase("de")) {
                    resourceId = R.raw.localizationdede;
                    _localeId = "de-DE";
                }
                else if (language.equalsIgnoreCase("es")) {
                    resourceId = R.raw.localizationeses;
                    _localeId = "es-ES";
                }
                else if (language.equalsIgnoreCase("fr")) {
                    resourceId = R.raw.localizationfrfr;
                    _localeId = "fr-FR";
                }
                else if (language.equalsIgnoreCase("id")) {
                    resourceId = R.raw.localizationidid;
                    _localeId = "id-ID";                	
                }
                else if (language.equalsIgnoreCase("in")) {
                    resourceId = R.raw.localizationidid;
                    _localeId = "id-ID";                	
                }
                else if (language.equalsIgnoreCase("it")) {
                    resourceId = R.raw.localizationitit;
                    _localeId = "it-IT";
                }
                else if (language.equalsIgnoreCase("ja")) {
                    resourceId = R.raw.localizationjpjp;
                    _localeId = "ja-JP";
                }
                else if (language.equalsIgnoreCase("nl")) {
                    resourceId = R.raw.localizationnlnl;
                    _localeId = "nl-NL";
                }
                else if (language.equalsIgnoreCase("pt")) {
                    resourceId = R.raw.localizationptbr;
                    _localeId = "pt-BR";
                }
                else if (language.equalsIgnoreCase("th")) {
                    resourceId = R.raw.localizationthth;
                    _localeId = "th-TH";
                }
                else if (language.equalsIgnoreCase("tr")) {
                    resourceId = R.raw.localizationtrtr;
                    _localeId = "tr-TR";
                }
            }

            InputStream is = _context.getResources().openRawResource(resourceId);
    		int size;
    		size = is.available();
    		byte[] data = new byte[size];
    		is.read(data);
    		is.close();
        	loadXML(data);
        }
        catch(Exception e) {}
    }
    
    private static void loadXML(byte[] data) {
        try {
            boolean hasBOM = false;
    		
    		// UTF-8 byte order mark
    		if(data[0] == (byte)0xef && data[1] == (byte)0xbb && data[2] == (byte)0xbf) {
    			hasBOM = true;
    		}
    		
    		XML xml;
    		
    		// With the mark present, decoding starts after its three bytes so they never reach the
    		// parser.
    		if(hasBOM) {
                xml = new XML(new String(data, 3, data.length - 3, "utf-8"));
    		}
    		else {
                xml = new XML(new String(data, "utf-8"));
    		}
    		
            int localizationNode = xml.getNode("Localization");
            
            // The table is replaced before the strings are read, so a failure inside the loop
            // leaves only the entries stored so far.
            _strings = new Hashtable();
            
            int stringsNode = xml.getNode(localizationNode, "Strings");
            
            int count = xml.countNodes(stringsNode, "String");

	        String name = _context.getResources().getString(R.string.app_name);
	        String description = _context.getResources().getString(R.string.app_description);
	        boolean weAreCalledNobexRadioCompanion = description.contains("Radio Companion");
            
            for(int i = 0; i < count; i++) {
                int stringNode = xml.getNode(stringsNode, "String", i);
                String id = xml.getAttributeText(stringNode, "id");
                String text = xml.getText(stringNode);
    	        
                if(!weAreCalledNobexRadioCompanion) {
                	text = unRC(text, name, description);
                }

                // A repeated id overwrites the earlier text; a null id or text would make put
                // throw and end the load.
                _strings.put(id, text);
            }
        }
        catch(Exception e) {}
    }

    private static String unRC(String text, String name, String description) {
    	// Order matters: the long phrase is replaced by the description first, because otherwise
    	// the short phrase inside it would be swapped for the name and the long phrase would never
    	// match.
    	return text.replaceAll("Nobex Radio Companion", description).replaceAll("Radio Companion", name);
    }
    
    private static Context _context;
    private static String _localeId = null;
    private static String _deviceLocaleId = null;
    private static Hashtable _strings = null;
}
