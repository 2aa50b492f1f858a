/*
 * Describes a corner badge for an item as one Marks constant plus an optional URL. Each Marks
 * constant ties a drawable, a label string and an integer level, and the int constructor maps a
 * level back to its constant. The parcel form stores only the level and URL, so a parceled mark is
 * rebuilt through that constructor. bubbleSort orders marks by level.
 */
package com.galnovio.gfan.common.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.galnovio.gfan.R;

import java.io.Serializable;

public class CornerMark implements Serializable, Parcelable {

    private String mUrl;
    /**
     * Each constant's level is the integer code the int constructor and the parcel use; NOTHING
     * uses the String constructor with resource id 0, so its description is returned literally.
     */
    public enum Marks {
        NOTHING(0, "NOTHING",0),
        NEWAPK(R.drawable.flag_corner_new, R.string.label_new,1),// NEWAPK 
        EXCLUSIVE(R.drawable.flag_corner_exclusive, R.string.label_exclusive,2),// EXCLUSIVE
        RECOMMENDATION(R.drawable.flag_corner_recommendation,R.string.label_recommend, 3),// RECOMENDED
        DEBUT(R.drawable.flag_corner_debut,R.string.label_first, 4),// FIRST
        LOCALIZATION(R.drawable.flag_corner_localization,
                R.string.label_localized,5),// FORCHINESE
        NEWSERVER(R.drawable.flag_corner_newserver,
                R.string.label_newserver,6),//NEWSERVER
        CAMPAIGN(R.drawable.flag_corner_campaign,R.string.label_campaignflag,7),//CAMPAIGN
        NEWVERSION(R.drawable.flag_corner_news,R.string.label_new_version,8),//NEWVERSION
        NIECE(R.drawable.flag_corner_nei,R.string.label_niece,9),//NIECE
        BETAS(R.drawable.flag_corner_feng,R.string.label_beta,10),//BETAS
        PACKS(R.drawable.flag_corner_li,R.string.label_packs,11);//PACKS
        private int id;
        private int strId;
        private String str;
        
        Marks(int id, int strId,int level) {
            this.id = id;
            this.strId = strId;
            this.level = level;
        }
        Marks(int id, String str,int level) {
            this.id = id;
            this.str = str;
            this.level = level;
        }
        
        public int getResId() {
            return id;
        }
        /**
         * Returns the literal text when set, which only NOTHING has, and otherwise resolves strId
         * through the given context's resources.
         */
        public String getDescription(Context context){
            if(this.str!=null){
            return str;
            }
            return context.getResources().getString(strId);
        }
        /**
         * The description part shows the literal text, or else the raw strId number rather than
         * the resolved string.
         */
        public String toString() {
            return new StringBuffer().append(
                    "name : " + super.toString()) // name
                    .append(" level : " + this.getLevel()) // level
                    .append(" resId : " + this.getResId()) // resId
                    .append(" description : " + (str==null?this.strId:this.str)) //description或strId
                    .toString();
        }
        /**
         * The initializer runs before the constructor body, so each constant's level from its
         * constructor replaces -1.
         */
        private int level = -1;
        public int getLevel() {
            return level;
        }
        
    }

    private Marks mMark;
    /**
     * Maps levels 1 to 11 to the constant with that level; any other value, including 0 and
     * negatives, gives NOTHING. For example 3 gives RECOMMENDATION.
     */
    public CornerMark(int marks){
        switch (marks) {
        case 1: //NEWAPK
            this.mMark = Marks.NEWAPK;
            break;
        case 2: //EXCLUSIVE
            this.mMark = Marks.EXCLUSIVE;
            break;
        case 3: //RECOMENDED
            this.mMark = Marks.RECOMMENDATION;
            break;
        case 4: //FIRST
            this.mMark = Marks.DEBUT;
            break;
        case 5: // FORCHINESE
            this.mMark = Marks.LOCALIZATION;
            break;
        case 6://NEWSERVER
            this.mMark = Marks.NEWSERVER;
            break;
        case 7://CAMPAIGN
            this.mMark = Marks.CAMPAIGN;
            break;
        case 8://NEWVERSION
            this.mMark = Marks.NEWVERSION;
            break;
        case 9://NIECE
            this.mMark = Marks.NIECE;
            break;
        case 10://BETAS
            this.mMark = Marks.BETAS;
            break;
        case 11://PACKS
            this.mMark = Marks.PACKS;
            break;
        default:
            this.mMark = Marks.NOTHING;
            break;
    }
    }
    /**
     * The mark may be null; toString and isEmpty allow that, getResId does not.
     */
    public CornerMark(String url,Marks mark){
        mUrl = url;
        mMark = mark;
    }
    
    public String toString() {
        return mMark==null?"NOTHING":mMark.toString();
    }
    
    public boolean isEmpty(){
        return (mMark == null || mMark == Marks.NOTHING);
    }
    
    public int getResId(){
       return mMark.getResId();
    }
    
    public String getUrl() {
        return mUrl;
    }
    
    /**
     * Compares each position i with every later j and swaps when out of order, so after pass i
     * position i holds the lowest level (asc) or highest (desc). The passed array is sorted in
     * place and returned. Ascending levels 3, 1, 2 become 1, 3, 2 after i = 0, then 1, 2, 3 after
     * i = 1.
     */
    public static Marks[] bubbleSort(boolean asc,Marks... marks) {
        int len = marks.length;
        for (int i = 0; i < len - 1; i++)
            for (int j = i + 1; j < len; j++) {
                if(asc){
                     if (marks[i].getLevel() > marks[j].getLevel()) {
                         Marks temp = marks[i];
                         marks[i] = marks[j];
                         marks[j] = temp;
                     }
                }else{
                    if (marks[i].getLevel() < marks[j].getLevel()) {
                        Marks temp = marks[i];
                        marks[i] = marks[j];
                        marks[j] = temp;
                    }
                }
            } 
        return marks;
    }

    @Override
    public int describeContents() {
       
        return 0;
    }
    /**
     * Reads the bundle written by writeToParcel and rebuilds the mark from its level, so a round
     * trip depends on each level matching its case in the int constructor.
     */
    public static final Parcelable.Creator<CornerMark> CREATOR = new Parcelable.Creator<CornerMark>() {  

        @Override
        public CornerMark createFromParcel(Parcel source) {
            Bundle bundle = source.readBundle();
            CornerMark mark = new CornerMark(bundle.getInt("mMark"));
            mark.mUrl = bundle.getString("mUrl");
            return mark;
        }

        @Override
        public CornerMark[] newArray(int size) {
            return new CornerMark[size];
        }
    };
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle bundle = new Bundle();
        bundle.putString("mUrl", mUrl);
        // A null mark is written as level 0 and comes back as NOTHING, not null.
        bundle.putInt("mMark", mMark == null ? 0 : mMark.getLevel());
        dest.writeBundle(bundle);
    }
}
