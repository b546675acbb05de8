/*
 * Keeps the user's chosen cup order as a list of cup ids in Preferences and rebuilds the matching
 * Cup objects from the database in that order. saveOrder writes the ids and then pushes the cup
 * list to the wearable. loadOrder seeds and saves an order from getCupsByRepeats when none is
 * stored, and falls back to every database cup when no saved id still matches. moveToFront loads
 * the order, moves one cup to index 0 and saves it again, so it goes through the same save and
 * wear sync.
 */
package com.seltavio.drinkwaterpro.intake;

import android.content.Context;

import com.seltavio.drinkwaterpro.db.WaterDBManager;
import com.seltavio.drinkwaterpro.model.Cup;
import com.seltavio.drinkwaterpro.util.Preferences;
import com.seltavio.drinkwaterpro.util.WearSync;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 杯子顺序辅助工具类，用于管理杯子的显示顺序
 */
public class CupOrderHelper {

    /**
     * 保存杯子的显示顺序
     * 
     * @param context Context
     * @param cupList 已排序的杯子列表
     */
    public static void saveOrder(Context context, List<Cup> cupList) {
        // Despite the name, these are cup ids, not list positions.
        List<Integer> orderedIndexes = new ArrayList<>();
        for (Cup cup : cupList) {
            orderedIndexes.add(cup.getId());
        }
        Preferences.getInstance(context).setOrderedCupIndexes(orderedIndexes);

        // Runs on every save, including the saves made inside loadOrder and moveToFront.
        WearSync.syncCupList(context);
    }

    /**
     * 加载已保存的杯子顺序
     * 
     * @param context Context
     * @return 按保存顺序排列的杯子列表
     */
    public static List<Cup> loadOrder(Context context) {
        List<Integer> orderedIndexes = Preferences.getInstance(context).getOrderedCupIndexes();
        List<Cup> cupList = new ArrayList<>();

        // With no stored order, the database's getCupsByRepeats order becomes the saved order, so
        // later calls take the id-matching path below.
        if (null == orderedIndexes || orderedIndexes.size() == 0) {
            cupList = WaterDBManager.getInstance().getCupsByRepeats(context);
            saveOrder(context, cupList);
            return cupList;
        }

        List<Cup> dbCups = WaterDBManager.getInstance().getAllCups(context);

        // The outer loop runs over saved ids, so the result follows the saved order. Ids with no
        // cup are dropped, and cups missing from the saved list are left out. For example, saved
        // [3,1,7] against cups 1,2,3 gives [3,1].
        for (int orderedId : orderedIndexes) {
            for (Cup cup : dbCups) {
                if (cup.getId() == orderedId) {
                    cupList.add(cup);
                    break;
                }
            }
        }

        // 如果排序后列表为空（可能保存的ID都不匹配了），重新保存一次
        if (cupList.size() == 0) {
            saveOrder(context, dbCups);
            cupList.addAll(dbCups);
        }

        return cupList;
    }

    public static void moveToFront(Context context, Cup cup) {
        List<Cup> cupList = loadOrder(context);
        // Returns without saving or syncing when the cup is already first.
        if (cup.getId() == cupList.get(0).getId()) {
            return;
        }
        for (Cup c : cupList) {
            if (c.getId() == cup.getId()) {
                int index = cupList.indexOf(c);
                // Swapping from the cup's index down to 1 shifts every earlier cup one place right
                // and keeps their relative order. For example, [A,B,C,D] with C at index 2 becomes
                // [A,C,B,D] and then [C,A,B,D].
                for (int i = index; i > 0; i--) {
                    Collections.swap(cupList, i, i - 1);
                }
                break;
            }
        }
        // Reached even when no cup with a matching id was found, so the unchanged order is saved
        // and synced again.
        saveOrder(context, cupList);
    }
}
