package com.brinera.calcmgr.metadata;

import com.brinera.calcmgr.interfaces.IStatusMonitor;

import java.io.File;
import java.io.Reader;
import java.util.Properties;

/**
 * Represents a planning application.
 * 
 */
public interface IPlanningApplication extends IApplication 
{
	/** Reserved UDA names */
	public static final String[] Special_UDAS = new String[] {
		"Asset", "Average", "Average-Actual", "Average-Actual365", "Balance", "Ending", "Equity", 
		"Expense", "Fill", "Flow", "Historical", "HSP_LEAPYEAR", "HSP_NOLINK",
		"HSP_UDF", "Liability", "No Rate", "Public", "Revenue", "Saved Assumption",
		"Standard Bottom Up", "Standard Target", "Statistical"};

	/**
	 * Member names listed here; kept alongside the reserved UDA names above.
	 */
	public static final String[] HiddenMembers = new String[] {
		"PatExample", "HSP_INPUTVALUE", "HSP_INPUTCURRENCY"};
	
	
    /**
     * Keys 15 to 23 are consecutive, and each is a distinct Integer instance, so compare them with
     * equals rather than ==.
     */
    public static final Integer ALIASTBL_KEY   =  new Integer (15);
    public static final Integer PLN_APP_CURRENCY_KEY   =  new Integer (16);
    public static final Integer LOCALE_KEY   =  new Integer (17);
    public static final Integer INIT_KEY   =  new Integer (18);        
    public static final Integer APP_MODEL_KEY   =  new Integer (19);            
    public static final Integer CURRENCY_KEY    =  new Integer (20);            
    public static final Integer ESSBASE_SERVER_KEY    =  new Integer (21);            
    public static final Integer ESSBASE_USER_KEY =  new Integer (22);            
    public static final Integer ESSBASE_PWD_KEY =  new Integer (23);            
	
	

    /**
     * One past the highest key above (23). A new key takes this value, and this constant moves up
     * by one.
     */
    public static final Integer PLN_APP_LAST_KEY_VALUE =  new Integer (24);
    
	/**
	 * Return the alias tables defined for this application.
	 * @return the alias tables defined for this application.
	 */
	public String[] getAliasTables() throws Exception;
	
	/**
	 * Returns the currencies defined for this application.
	 */
	public Currency[] getCurrencies() throws Exception;
	
	/**
	 * Return application locale.  Note the format of the information
	 * is the format assigned by Planning.
	 * @return Application locale
	 */
	public String getApplicationLocale() throws Exception;
	
	/**
	 * Return the type of this application.
	 * @return Planning, PSB and Reference Application defined.
	 */
	@Override
	public String getApplicationType();
	
	public boolean isPSB();
	
	public boolean isProject();
	
	/**
	 * Return true if this application is a reference application.
	 * 
	 * @return True if this application is a reference application.
	 */
	public boolean isReferenceApp();

	/**
	 * Checked per plan type, so the answer can differ between databases of the same application.
	 */
	public boolean isPlanTypeInitialized(IDatabase db);
	
	public String getPlanTypeModel(IDatabase db);
        
        
	/**
	 * The boolean and Boolean setters below both set this flag.
	 */
	public boolean isMultiCurrency() ;
    
        public void setMultiCurrency(boolean isMultiCurrency);
        
        public void setMultiCurrency(Boolean isMultiCurrency);
        
        /**
         * Server name for this application; getEssbaseServer returns what was set here.
         */
        public void setEssbaseServer(String serverName);
        
        public String getEssbaseServer();

        /**
         * The user and password lookups can throw, unlike the server getter.
         */
        public String getEssbaseUser() throws Exception;

        public String getEssbasePassword() throws Exception;

	/**
	 * Deploy the validation messages to the server if application is different than 
	 * the one already defined in Planning.
	 * 
	 * @throws Exception
	 */
	public void deploy(String inValidationFile, IStatusMonitor monitor) throws Exception;
	
	/**
	 * Deploy the validation messages to the server if application is different than 
	 * the one already defined in Planning.
	 * 
	 * @throws Exception
	 */
	public void deploy(File inValidationFile, IStatusMonitor monitor) throws Exception;
	
	/**
	 * Validate the formula with the server logic, it does not commit the formula.  This is used
	 * to validate a formula before saving it Planning.
	 *
	 * @param expression String expression to validate.
	 * @param plannerLevel 
	 * @throws Exception
	 */
	void validate(String expression, boolean plannerLevel) throws Exception;
    
	/**
	 * Validate the formula with the server logic, it does not commit the formula.  This is used
	 * to validate a formula before saving it Planning.
	 *
	 * @param expFile File containing the expression to validate on the server.
	 * @param plannerLevel 
	 * @throws Exception
	 */
	public void validate(File expFile, boolean plannerLevel) throws Exception;
	
	public String getApplicationModel();
	
	public void setApplicationModel(String model) ;
	
	public String getMemberSmartList(IMember member);
        
    /**
     * The caller gets a Reader over the migration result and must close it.
     */
    public Reader migrateApplication(String crictalTemplate, String migrationFile) throws Exception;
    
    public void sendMigrationStatus(String rulesettime) throws Exception;
    
    public Reader getPredefinedRules(String template) throws Exception;
    /**
     * Runs a calculation on the given database; the Object and Properties carry extra input for
     * the run.
     */
    public void calculate(IDatabase paramIDatabase, Object paramObject, Properties paramProperties)  throws Exception;

	public String getMemberForMemberBlock(IDatabase db, IDimension dimension) throws Exception;

    public String launchPlanningTask(String appName, String taskName, String planType) throws Exception;
    
    public void validateASOFunction(IDatabase database, String ruleText) throws Exception;
    
}
