/*
 * Holds the display data of one navigation entry: a name, a link, an image, a subtext and one
 * extra string. The constructor sets all of them, and setters can change them.
 */
package com.ixtatia.mobile.entity;

public class NavItem{
    private String name = "";
    private String itemUrl = "";
    private String image = "";
    private String subtext = "";
    private String navExtra = "";
    /**
     * Arguments replace the empty-string defaults exactly as given, so a null argument leaves that
     * field null.
     */
    public NavItem(String name,String itemUrl,String image,String subtext, String navExtra){
        this.name = name;
        this.itemUrl = itemUrl;
        this.image = image;
        this.subtext = subtext;
        this.navExtra = navExtra;
    }

    public String getNavExtra() {
        return navExtra;
    }

    public void setNavExtra(String navExtra) {
        this.navExtra = navExtra;
    }

    public String getName(){
        return name;
    }
    public void setName(String nameText){
        name = nameText;
    }
    public void setSubText(String subtextText){
        subtext = subtextText;
    }
    public String getSubtext(){
        return subtext;
    }
    public String getItemUrl(){
        return itemUrl;
    }
    public void setItemUrl(String url){
        itemUrl = url;
    }
    public String getImage(){return image;}
    public void setImage(String image){
        this.image = image;
    }
}
