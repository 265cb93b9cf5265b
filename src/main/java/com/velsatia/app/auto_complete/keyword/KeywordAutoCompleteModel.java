/*
 * Plain holder for one keyword suggestion, filled from a database cursor or from change-set JSON
 * and written back by the database class; only toString has logic.
 */
package com.velsatia.app.auto_complete.keyword;

public class KeywordAutoCompleteModel {
    private String kId;
    private int categoryId;
    private String category;
    private int weight;
    private String keyword;

    public String getkId() {
        return kId;
    }

    public void setkId(String kId) {
        this.kId = kId;
    }


    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public int getCategoryID() {
        return this.categoryId;
    }

    public void setCategoryID(int categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategory() {
        return this.category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setWeight(int weight){
        this.weight = weight;
    }

    public int getWeight(){
        return this.weight;
    }

    @Override
    public String toString() {
        // Uppercases the category's first letter: keyword "tea" with category "drinks" gives "tea
        // in Drinks". An empty category throws StringIndexOutOfBoundsException and a null one
        // throws NullPointerException.
        return "" + this.keyword + " in " + String.valueOf(this.category.charAt(0)).toUpperCase() + this.category.substring(1, this.category.length());
    }
}
