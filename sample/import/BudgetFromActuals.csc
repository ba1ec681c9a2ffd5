/* Seeds the budget from the actuals and aggregates it */
SET UPDATECALC OFF;
FIX ("FY15", "Working", @LEVMBRS("Entity", 0))
	// budget sales and costs from last year's actuals
	"Budget" (
		"Sales" = "Actual"->"Sales" * 1.05;
		"COGS" = "Actual"->"COGS" * 1.02;
	)
	CALC DIM ("Account");
ENDFIX
FIX ("Budget", "Working")
	AGG ("Entity", "Product");
ENDFIX
