/*
 * Pairs an object with an index and orders the pairs with non-negative indexes first and negative
 * ones after, each group ascending.
 */
package com.brinera.calcmgr.xml.handlers;

import java.util.Arrays;
import java.util.List;

public class TagItem implements Comparable<TagItem>{

	int index;
	Object object;

	TagItem(int index, Object obj){
		this.index= index;
		object = obj;
	}

	// non-negative indexes sort first, in ascending order; negative ones follow
	public int compareTo(TagItem o){
		int i = o.index;
		if(i==index){
			return 0;
		}else if(index>=0 && i<0){
            return -1;
        }else if(i>=0 && index<0){
            return 1;
        }else if (index<i){
			return -1;
		}else{
			return 1;
		}
	}
	
	public static TagItem[] sort(List<TagItem> list){
		TagItem[] item = new TagItem[list.size()];
			list.toArray(item);
		// For example, indexes 3, -1, 0, -5 sort to 0, 3, -5, -1, and the input list keeps its own
		// order.
		Arrays.sort(item);
		return item;
	}

}
