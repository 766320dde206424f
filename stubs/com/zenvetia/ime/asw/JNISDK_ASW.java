package com.zenvetia.ime.asw;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the native phrase (associated word) engine. Its data, the AI library, is UTF-8
 * text, one line per character: the character, then its associated words, separated by single
 * spaces. The phonetic engine (JNISDK_SKB.SkbConnect) connects it.
 */
public class JNISDK_ASW {
    private static final Map<String, String[]> mPhrases = new HashMap<>();

    /** Reads the AI library; 0 on success, -1 on error. */
    public static int PhraseConnect(byte[] aLibrary) {
        mPhrases.clear();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                new FileInputStream(new String(aLibrary)), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                String[] fields = line.trim().split(" ");
                if (fields.length > 1) {
                    mPhrases.put(fields[0], Arrays.copyOfRange(fields, 1, fields.length));
                }
            }
        } catch (IOException e) {
            return -1;
        }
        return 0;
    }

    public static void PhraseDisconnect() {
        mPhrases.clear();
    }

    /** The words associated with the character aChar, or null when it has none. */
    public static String[] PhraseSearch(String aChar) {
        return mPhrases.get(aChar);
    }
}
