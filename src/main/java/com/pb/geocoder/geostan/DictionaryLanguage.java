/*
 * Collects name-to-language pairs in a HashMap. Adding a name again overwrites its language, and
 * the getter exposes the live map.
 */
package com.pb.geocoder.geostan;

import java.util.HashMap;
import java.util.Map;

public class DictionaryLanguage {
    Map<String,String> dictionaryLanguage = new HashMap<>();
    public void addDictionaryLanguage(String name, String language) {
        dictionaryLanguage.put(name, language);
    }

    public Map<String,String> getDictionaryLanguage() {
        return dictionaryLanguage;
    }
}
