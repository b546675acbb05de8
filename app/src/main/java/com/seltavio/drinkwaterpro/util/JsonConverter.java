/*
 * Converts water-intake settings, weight records and schedule lists between model objects and
 * org.json objects, and stores settings and records as Base64 of their JSON text. Readers copy a
 * field only when its key is present, leaving model defaults otherwise, and the schedule reader
 * picks a model class from the integer type field. Weight readers catch failures and return null,
 * while schedule readers throw JSONException to their caller.
 */
package com.seltavio.drinkwaterpro.util;

import android.util.Base64;

import com.seltavio.common.Base64Helper;
import com.seltavio.drinkwaterpro.model.RangeSchedule;
import com.seltavio.drinkwaterpro.model.Schedule;
import com.seltavio.drinkwaterpro.model.ScheduleManager;
import com.seltavio.drinkwaterpro.model.TimeSchedule;
import com.seltavio.drinkwaterpro.model.WaterIntakeSettings;
import com.seltavio.drinkwaterpro.model.WeightRecord;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonConverter {
    /**
     * Null input gives null; a non-finite double makes put throw JSONException, which is printed,
     * and the partly filled object is still returned.
     */
    public static JSONObject weightSettingToJson(WaterIntakeSettings waterIntakeSettings) {
        if(waterIntakeSettings == null) return null;
        JSONObject json = new JSONObject();
        try {
            json.put("weightCapacity", waterIntakeSettings.getWeightCapacity());
            json.put("adjustment", waterIntakeSettings.getAdjustment());
            json.put("isHot", waterIntakeSettings.isHot());
            json.put("isSport", waterIntakeSettings.isSports());
            json.put("hotPercent", waterIntakeSettings.getHotPercent());
            json.put("sportPercent", waterIntakeSettings.getSportPercent());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * A null target gives a null value, and put with null removes the key, so target is then
     * absent; any exception is swallowed and the partial object returned.
     */
    public static JSONObject weightRecordToJson(WeightRecord weightRecord) {
        if(weightRecord == null) return null;
        JSONObject json = new JSONObject();
        try {
            json.put("id", weightRecord.getId());
            json.put("date", weightRecord.getDate());
            json.put("unit", weightRecord.getUnit());
            json.put("capacity", weightRecord.getCapacity());
            json.put("weight", weightRecord.getWeight());
            json.put("target", weightSettingToJson(weightRecord.getTarget()));
        }catch (Exception e) {
        }
        return json;
    }

    /**
     * Missing keys keep WaterIntakeSettings defaults; a present value that cannot be coerced, e.g.
     * the string abc for a double, throws and the method returns null.
     */
    public static WaterIntakeSettings jsonToWeightSetting(JSONObject json) {
        WaterIntakeSettings data;
        try {
            data = new WaterIntakeSettings();
            if(json.has("weightCapacity")) {
                data.setWeightCapacity(json.getDouble("weightCapacity"));
            }
            if(json.has("adjustment")) {
                data.setAdjustment(json.getDouble("adjustment"));
            }
            if(json.has("isHot")) {
                data.setHot(json.getBoolean("isHot"));
            }

            if(json.has("isSport")) {
                data.setSports(json.getBoolean("isSport"));
            }

            if(json.has("hotPercent")) {
                data.setHotPercent(json.getDouble("hotPercent"));
            }

            if(json.has("sportPercent")) {
                data.setSportPercent(json.getDouble("sportPercent"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return data;
    }

    /**
     * Any exception, including a target that is not a JSON object, makes the whole result null; a
     * target that only fails to parse becomes a null target, because jsonToWeightSetting returns
     * null instead of throwing.
     */
    public static WeightRecord jsonToWeightRecord(JSONObject json) {
        WeightRecord data;
        try {
            data = new WeightRecord();
            if(json.has("id")) {
                data.setId(json.getInt("id"));
            }

            if(json.has("date")) {
                data.setDate(json.getString("date"));
            }

            if(json.has("unit")) {
                data.setUnit(json.getString("unit"));
            }

            if(json.has("capacity")) {
                data.setCapacity(json.getDouble("capacity"));
            }

            if(json.has("weight")) {
                data.setWeight(json.getDouble("weight"));
            }

            if(json.has("target")) {
                JSONObject targetJson = json.getJSONObject("target");
                if(targetJson != null) {
                    data.setTarget(jsonToWeightSetting(targetJson));
                }
            }


        } catch (Exception e) {
            data = null;
        }

        return data;
    }

    /**
     * Encodes the settings JSON text, as bytes in the platform default charset, to Base64;
     * stringToWeightSetting reverses it.
     */
    public static String weightSettingToString(WaterIntakeSettings settings) {
        if(settings == null) return null;
        JSONObject json = weightSettingToJson(settings);
        return Base64Helper.encode(json.toString().getBytes(),
                Base64.DEFAULT);
    }

    public static WaterIntakeSettings stringToWeightSetting(String s) {
        // Null or empty input gives null before decoding; JSON that fails to parse after decoding
        // is caught and also gives null.
        if(s == null || s.equals("")) return null;
        try {
            String jsonValue = new String(Base64Helper.decode(s, Base64.DEFAULT));
            JSONObject json = new JSONObject(jsonValue);
            return jsonToWeightSetting(json);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String weightRecordToString(WeightRecord record) {
        if(record == null) return null;
        JSONObject json = weightRecordToJson(record);
        return Base64Helper.encode(json.toString().getBytes(),
                Base64.DEFAULT);
    }

    /**
     * An item that lacks type or is not an object throws to the caller, so one bad entry aborts
     * the whole list. Example: [{type:2, hour:8, minute:30}] yields one TimeSchedule at 8:30.
     */
    public static ScheduleManager jsonToScheduleList(JSONObject manager) throws JSONException {
        ScheduleManager scheduleSet = new ScheduleManager();
        if(manager.has("schedules")) {
            JSONArray jsonArray;
            // The cast throws ClassCastException if schedules holds something other than an array.
            jsonArray = (JSONArray) manager.get("schedules");

            for(int i = 0; i < jsonArray.length(); i++) {
                JSONObject item = jsonArray.getJSONObject(i);
                int type = item.getInt("type");

                // Types 1 and 3 share RangeSchedule; type 4 and unknown types both become a plain
                // Schedule with the same four common fields.
                switch(type) {
                    case 1:
                    case 3:
                        scheduleSet.getSchedules().add(jsonToRangeSchedule(item));
                        break;
                    case 2:
                        scheduleSet.getSchedules().add(jsonToTimeSchedule(item));
                        break;
                    case 4:
                        scheduleSet.getSchedules().add(jsonToScheduleItem(item));
                        break;
                    default:
                        Schedule schedule = new Schedule();
                        readScheduleItemFields(item, schedule);
                        scheduleSet.getSchedules().add(schedule);
                        break;
                }
            }

        }
        return scheduleSet;
    }

    public static RangeSchedule jsonToRangeSchedule(JSONObject item) throws JSONException {
        RangeSchedule schedule = new RangeSchedule();
        if(item.has("startHour")) {
            schedule.setStartHour(item.getInt("startHour"));
        }

        if(item.has("startMinute")) {
            schedule.setStartMinute(item.getInt("startMinute"));
        }

        if(item.has("endHour")) {
            schedule.setEndHour(item.getInt("endHour"));
        }

        if(item.has("endMinute")) {
            schedule.setEndMinute(item.getInt("endMinute"));
        }
        // Common fields are read last, so the stored type is the JSON value: a type 3 entry stays
        // 3 although RangeSchedule also serves type 1.
        readScheduleItemFields(item, schedule);
        return schedule;
    }

    public static TimeSchedule jsonToTimeSchedule(JSONObject item) throws JSONException {
        TimeSchedule schedule = new TimeSchedule();
        if(item.has("hour")) {
            schedule.setHour(item.getInt("hour"));
        }
        if(item.has("minute")) {
            schedule.setMinute(item.getInt("minute"));
        }
        readScheduleItemFields(item, schedule);

        return schedule;
    }

    /**
     * Reads the same four keys as readScheduleItemFields into a new Schedule.
     */
    public static Schedule jsonToScheduleItem(JSONObject item) throws JSONException {
        Schedule schedule = new Schedule();
        if(item.has("name")) {
            schedule.setName(item.getString("name"));
        }
        if(item.has("type")) {
            schedule.setType(item.getInt("type"));
        }

        if(item.has("weekdays")) {
            schedule.setWeekdays(item.getInt("weekdays"));
        }

        if(item.has("enable")) {
            schedule.setEnable(item.getBoolean("enable"));
        }

        return schedule;
    }

    /**
     * Copies name, type, weekdays and enable when present; a value that cannot be coerced makes
     * getInt or getBoolean throw JSONException.
     */
    private static void readScheduleItemFields(JSONObject item, Schedule schedule) throws JSONException {
        if(item.has("name")) {
            schedule.setName(item.getString("name"));
        }
        if(item.has("type")) {
            schedule.setType(item.getInt("type"));
        }

        if(item.has("weekdays")) {
            schedule.setWeekdays(item.getInt("weekdays"));
        }

        if(item.has("enable")) {
            schedule.setEnable(item.getBoolean("enable"));
        }

    }
}
