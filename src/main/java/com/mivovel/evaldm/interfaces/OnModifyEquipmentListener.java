/*
 * Callback that hands over an Equipment through onModify.
 */
package com.mivovel.evaldm.interfaces;

import com.mivovel.evaldm.models.Equipment;

public interface OnModifyEquipmentListener {
    void onModify(Equipment equipment);
}
