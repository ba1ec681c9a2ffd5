/* Parses, but names a member that is not in the outline of PlanApp.Plan1 and a function that does not exist */
FIX ("FY15", "Budget", "Working", "E100", "P100")
	"Travel" = @GROWTH("Sales", 2) * 0.1;
ENDFIX
