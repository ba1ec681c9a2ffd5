/* Seeds the forecast of FY15 from the actuals, with a raise on the sales of the United States */
SET UPDATECALC OFF;
FIX ("FY15", "Working", @RELATIVE("NorthAmerica", 0), @LEVMBRS("Product", 0))
	FIX (@CHILDREN("Q1"), @CHILDREN("Q2"))
		"Forecast" = "Actual" * 1.05;
	ENDFIX
	"Sales" (
		IF (@ISMBR("E100"))
			"Forecast" = "Actual" * 1.1;
		ENDIF
	)
ENDFIX
