/*
 * Holds fixed English prompts that tell a keyboard user how to move through the import dialog,
 * such as which key selects the file or activates the help, cancel and import buttons.
 */
package com.brinera.calcmgr.common;

public final class CalcManager508Strings {
    //IMPORT Items
    public static final String IMPORT_SELECT_FILE = "Select the file";
    public static final String IMPORT_SELECTED_FILE = "Selected file is";
    
    public static final String IMPORT_FOCUS_FIRSTELE = 
    "You are in import dialog. To select the import file press tab";
    
    public static final String IMPORT_LOC_DETAILS = 
    "Location details are";
    public static final String IMPORT_UPDATE_LOC_DETAILS = 
    "Update location details link. Press spacebar to update the location details.";
    
    public static final String IMPORT_RADIO_GRP = 
    "Below are import option radio buttons. Make your selections";
    
    public static final String IMPORT_ACTIVATE_HELP = "help button, to activate press spacebar";
    public static final String IMPORT_ACTIVATE_CANCEL = "Cancel button, to activate press spacebar";
    public static final String IMPORT_ACTIVATE_IMPORT = "Import button, to activate press spacebar";
    
    /**
     * Private constructor, so the class only serves its constants and is never instantiated.
     */
    private CalcManager508Strings() {
    }
}
