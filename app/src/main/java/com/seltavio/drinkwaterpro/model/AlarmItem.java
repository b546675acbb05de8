/*
 * A SettingItem subtype that declares no members of its own.
 */
package com.seltavio.drinkwaterpro.model;

public class AlarmItem extends SettingItem {

}
