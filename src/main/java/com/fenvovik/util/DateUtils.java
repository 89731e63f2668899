package com.fenvovik.util;

import com.fenvovik.bean.EquipDetail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Orders stored readings for display.
 */
public class DateUtils {

    /** A new list of the rows newest first (the stored rows are oldest first). */
    public static List<EquipDetail> toTurn(List<EquipDetail> list) {
        // Copies first, so the caller's list keeps its order; a null list throws.
        List<EquipDetail> turned = new ArrayList<>(list);
        Collections.reverse(turned);
        return turned;
    }
}
