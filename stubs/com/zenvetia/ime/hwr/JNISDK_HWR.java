package com.zenvetia.ime.hwr;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the native handwriting recogniser, which cannot be had here. It recognises no
 * shapes: on connect it checks the pattern data (ppenbig.bin or ppenjis.bin, its eight or three
 * parts joined, one line each, naming the file and the part) and takes the first column of the
 * character data (ai.dat or ai_jis.dat) as its inventory; a
 * recognise call picks candidates from that inventory by features of the ink (stroke count,
 * point count, extent), so different inks give different candidates.
 */
public class JNISDK_HWR {
    public static final int OK = 0;
    public static final int ERR_IMAGE = -1;
    public static final int ERR_DATA = -2;

    /** Parts of the pattern data: eight for ppenbig, three for ppenjis. */
    private static final List<Integer> IMAGE_PARTS = Arrays.asList(8, 3);

    private static List<String> mInventory = null;
    /** The calling edition (1, or 2 for the scanning edition); it changes nothing here. */
    public static void SetAppType(short aType) {
    }

    /**
     * Connects to the pattern data at aImage and the character data at aAi (file paths as bytes);
     * the other arguments name optional extra data, unused here. Returns OK or an error code.
     */
    public static int HWRConnect(byte[] aImage, boolean a1, byte[] aAi, boolean a2, byte[] a3, boolean a4, byte[] a5) {
        try {
            File image = new File(new String(aImage));
            String name = image.getName().replaceFirst("\\.bin$", "");
            List<String> parts = Files.readAllLines(image.toPath(), StandardCharsets.UTF_8);
            if (!IMAGE_PARTS.contains(parts.size())) {
                return ERR_IMAGE;
            }
            for (int i = 0; i < parts.size(); i++) {
                if (!parts.get(i).equals(name + " " + i)) {
                    return ERR_IMAGE;
                }
            }
        } catch (Exception e) {
            return ERR_IMAGE;
        }
        List<String> inventory = new ArrayList<String>();
        try {
            for (String line : Files.readAllLines(new File(new String(aAi)).toPath(), StandardCharsets.UTF_8)) {
                String first = line.trim().split(" ")[0];
                if (!first.isEmpty()) {
                    inventory.add(first);
                }
            }
        } catch (Exception e) {
            return ERR_DATA;
        }
        if (inventory.isEmpty()) {
            return ERR_DATA;
        }
        mInventory = inventory;
        return OK;
    }

    public static void HWRDisconnect() {
        mInventory = null;
    }

    /**
     * Candidates for aInk: x, y pairs, (-1, 0) ending a stroke and (-1, -1) ending the ink. Answers
     * up to aMax candidates, none while disconnected or for an empty ink.
     */
    public static String[] HWRRecognize(int[] aInk, int aMax) {
        int strokes = 0, points = 0;
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = 0, maxY = 0;
        for (int i = 0; i + 1 < aInk.length; i += 2) {
            if (aInk[i] == -1) {
                if (aInk[i + 1] == -1) {
                    break;
                }
                strokes++;
                continue;
            }
            points++;
            minX = Math.min(minX, aInk[i]);
            maxX = Math.max(maxX, aInk[i]);
            minY = Math.min(minY, aInk[i + 1]);
            maxY = Math.max(maxY, aInk[i + 1]);
        }
        if (mInventory == null || points == 0) {
            return new String[0];
        }
        // Aspect in eighths: 0 for a tall mark, 8 for a wide one.
        int aspect = 8 * (maxX - minX) / (maxX - minX + maxY - minY + 1);
        int start = (strokes * 31 + points * 7 + aspect * 3) % mInventory.size();
        String[] result = new String[Math.min(aMax, mInventory.size())];
        for (int i = 0; i < result.length; i++) {
            result[i] = mInventory.get((start + i) % mInventory.size());
        }
        return result;
    }
}
