/* Allocation of the East sales */
SET CREATENONMISSINGBLK ON;
SET UPDATECALC OFF;
VAR rate = 1.5;
ARRAY cur [ Currency ] = { 1, 2 };
/* GLOBALRANGE */
FIX ( "Actual", @LEVMBRS( "Entity", 0), {Year}, &CurMonth) 
    // compute sales from units

        "Sales" ( 
    IF ( "Units" > 100 AND NOT @ISMBR( "Jan" : "Mar")) 
        "Sales" = "Units" * "Price"->"No Product" * rate;
    ELSEIF ( @ISMBR( Feb)) 
        "Sales" = #Missing;
    ELSE 
        "Sales" = @SUM( @CHILDREN( "East"),, 2);
    ENDIF;
    ) 
    CALC DIM ( "Product", Market);
    AGG ( "Entity");
    DATACOPY "Actual" TO "Budget";
    CLEARDATA "Budget"->"Jan";
ENDFIX 
EXCLUDE ( "Jan") 
    "Units" = 0;
ENDEXCLUDE;
LOOP ( 3, brk) 
    "Units" = "Units" + 1;
ENDLOOP 
RunJava com.brinera.calcmgr.common.cdf.DebugFunctions 512 "Tile_Key" {var1};
%Template ( name := "Copy", application := "Sample", plantype := "Basic", dtps := ( "From" := "Actual", "To" := [[ [dtp] ]])) 
CALC ALL;