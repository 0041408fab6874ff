/*
 * Persistent alarm record with a time, a label and seven repeat flags. The flags live in memory as
 * a boolean array that persistence ignores. They are saved as the JSON string repetition_string,
 * which setRepetition writes and getRepetition parses back.
 */
package com.ixtatia.mobile.entity;

import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

import org.json.JSONArray;
import org.json.JSONException;

public class Alarm extends SugarRecord<Alarm>{
    @Ignore
    boolean[] repetition;
    String repetition_string;
    long time;
    String label = "Hello World";

    public Alarm(){
    }

    public Alarm(long alarm_time){
        time = alarm_time;
    }

    @Override
    public void setId(Long id){
        this.id = id;
    }
    /**
     * Builds a fresh seven-slot array on each call. A missing, empty or unparsable string, or a
     * non-boolean entry, leaves the affected slots false. For example, "[true,false,true]" gives
     * true, false, true and then four false. The string must hold at most seven entries, because
     * entry i is written straight into slot i.
     */
    public boolean[] getRepetition(){

        repetition = new boolean[]{false,false,false,false,false,false,false};

        if(repetition_string == null || repetition_string.isEmpty()){}
        else {

            JSONArray booleans = null;
            try {
                booleans = new JSONArray(repetition_string);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (booleans != null) {

                for (int i = 0; i < booleans.length(); i++) {
                    try {
                        repetition[i] = booleans.getBoolean(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

            }

        }
        return repetition;
    }

    public void setRepetition(boolean[] repeats){
        JSONArray booleans = new JSONArray();
        for(boolean b : repeats){
            booleans.put(b);
        }
        repetition_string = booleans.toString();
        repetition = repeats;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long startTime){
        time = startTime;
    }

    public String getLabel(){
        return label;
    }

    public void setLabel(String label){
        this.label = label;
    }

    @Override
    public String toString(){
        return String.valueOf(time);
    }
}
