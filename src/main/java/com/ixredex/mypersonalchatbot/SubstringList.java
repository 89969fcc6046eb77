/*
 * ArrayList of strings whose contains and indexOf match by substring rather than by equality.
 */
package com.ixredex.mypersonalchatbot;

import java.util.ArrayList;

// List whose contains/indexOf match the first element that contains the given string
public class SubstringList extends ArrayList<String> {

    @Override
    public boolean contains(Object o){
        return indexOf(o) >= 0;
    }

    @Override
    public int indexOf(Object obj){
        // A null argument finds the first null element. Otherwise it finds the first element that
        // contains the text. For example, searching "world" in ["hi", "hello world"] gives 1.
        int i;
        if (obj == null){
            for (i = 0; i < size(); i++)
                if (get(i) == null)
                    return i;
        }else {
            for (i = 0; i < size(); i++)
                if (get(i).contains(String.valueOf(obj)))
                    return i;
        }
        return -1;
    }
}
