package com.zenvetia.ime.freewriter.keyboard;

import android.content.Context;

// SKELETON: to be written (issue 5)
public class RelationModel {
    public static RelationModel getInstance(Context aContext) {
        return new RelationModel();
    }

    public String[] getAssociate(String aChar) {
        return null;
    }
}
