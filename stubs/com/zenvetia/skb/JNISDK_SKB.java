package com.zenvetia.skb;

import com.zenvetia.ime.asw.JNISDK_ASW;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the native phonetic look-up engine of the Chinese keyboards. Its dictionary is
 * UTF-8 text, one line per code: the code (the key characters typed), a space, then the candidate
 * characters of that code, most used first. The AI library it is given holds the associated
 * words, which the phrase engine (JNISDK_ASW) looks up.
 */
public class JNISDK_SKB {
    private static final Map<String, String> mCodes = new HashMap<>();

    /** Reads the dictionary and hands the AI library to the phrase engine; 0 on success, -1 on error. */
    public static int SkbConnect(byte[] aLibrary, byte[] aAiLibrary) {
        mCodes.clear();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                new FileInputStream(new String(aLibrary)), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                String[] fields = line.trim().split(" +", 2);
                if (fields.length == 2) {
                    mCodes.put(fields[0], fields[1]);
                }
            }
        } catch (IOException e) {
            return -1;
        }
        return JNISDK_ASW.PhraseConnect(aAiLibrary);
    }

    public static void SkbDisconnect() {
        mCodes.clear();
    }

    /** Puts the candidates of the UTF-8 code aCode into aResult; returns how many, 0 for no match. */
    public static int SkbSearch(byte[] aCode, char[] aResult) {
        String candidates = mCodes.get(new String(aCode, StandardCharsets.UTF_8));
        if (candidates == null) {
            return 0;
        }
        int count = Math.min(candidates.length(), aResult.length);
        candidates.getChars(0, count, aResult, 0);
        return count;
    }
}
