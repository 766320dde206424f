package com.zenvetia.ime.freewriter.keyboard;

import android.content.Context;

import com.zenvetia.ime.asw.JNISDK_ASW;

/**
 * The associated words offered after a character is committed, from the phrase engine, which the
 * Chinese keyboard's phonetic engine connects to its AI library.
 */
public class RelationModel {
    private static RelationModel mInstance;

    public static RelationModel getInstance(Context aContext) {
        if (mInstance == null) {
            mInstance = new RelationModel();
        }
        return mInstance;
    }

    /** What may follow aChar: each associated word without aChar itself, or null when none. */
    public String[] getAssociate(String aChar) {
        String[] words = JNISDK_ASW.PhraseSearch(aChar);
        if (words == null || words.length == 0) {
            return null;
        }
        String[] rest = new String[words.length];
        for (int i = 0; i < words.length; i++) {
            rest[i] = words[i].startsWith(aChar) ? words[i].substring(aChar.length()) : words[i];
        }
        return rest;
    }
}
