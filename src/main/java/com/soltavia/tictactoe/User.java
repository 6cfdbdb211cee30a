/*
 * Holds one match record as public, mutable fields: name, country, avatar, levels, vip, val and
 * live values for a creator and a joiner, plus move and nine ints val0 to val8; nothing validates
 * or links them.
 */
package com.soltavia.tictactoe;

public class User {
    /**
     * Strings stay null unless set by the full constructor or directly.
     */
    public String creator_name,joiner_name,creator_country,joiner_country;

    /**
     * Ints default to zero, and no range is enforced anywhere in the class.
     */
    public int creator_avatar_num,joiner_avatar_num,creator_minor_level,joiner_minor_level,creator_major_level,
            joiner_major_level,creator_vip,joiner_vip,creator_val,joiner_val,move,val0,val1,val2,val3,val4,val5,val6,val7
            ,val8,creator_live,joiner_live;


    /**
     * Leaves every field at Java defaults: null strings and zero ints.
     */
    public User() {
    }

    /**
     * After the four strings every parameter is an int, so swapping two arguments still compiles;
     * note creator_live and joiner_live come last, after val8.
     */
    public User(String creator_name, String joiner_name, String creator_country, String joiner_country, int creator_avatar_num, int joiner_avatar_num, int creator_minor_level, int joiner_minor_level, int creator_major_level, int joiner_major_level, int creator_vip, int joiner_vip, int creator_val, int joiner_val, int move, int val0, int val1, int val2, int val3, int val4, int val5, int val6, int val7, int val8,int creator_live, int joiner_live) {
        this.creator_name = creator_name;
        this.joiner_name = joiner_name;
        this.creator_country = creator_country;
        this.joiner_country = joiner_country;
        this.creator_avatar_num = creator_avatar_num;
        this.joiner_avatar_num = joiner_avatar_num;
        this.creator_minor_level = creator_minor_level;
        this.joiner_minor_level = joiner_minor_level;
        this.creator_major_level = creator_major_level;
        this.joiner_major_level = joiner_major_level;
        this.creator_vip = creator_vip;
        this.joiner_vip = joiner_vip;
        this.creator_val = creator_val;
        this.joiner_val = joiner_val;
        this.move = move;
        this.val0 = val0;
        this.val1 = val1;
        this.val2 = val2;
        this.val3 = val3;
        this.val4 = val4;
        this.val5 = val5;
        this.val6 = val6;
        this.val7 = val7;
        this.val8 = val8;
        this.creator_live = creator_live;
        this.joiner_live = joiner_live;
    }
}
