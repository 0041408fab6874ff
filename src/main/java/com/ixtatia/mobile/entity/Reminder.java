/*
 * Sugar ORM record for a reminder: SugarRecord maps the title, description, image and start-time
 * fields to a table, and the accessors read and write them with no checks, so null strings and a
 * start time of 0 are kept as given.
 */
package com.ixtatia.mobile.entity;

import com.orm.SugarRecord;

public class Reminder extends SugarRecord<Reminder> {
    String title;
    String description;
    String image;
    long startTime;

    public String getTitle(){
        return title;
    }

    public void setTitle(String title){
        this.title = title;
    }

    public String getDescription(){
        return description;
    }

    public void setDescription(String description){
        this.description = description;
    }

    public String getImage(){
        return image;
    }

    public void setImage(String image){
        this.image = image;
    }

    public long getStartTime(){
        return startTime;
    }

    public void setStartTime(long startTime){
        this.startTime = startTime;
    }
}
