/*
 * Walks the parse tree of a calc script and records each calculation, data-copy/clear, FIX list
 * and calc-mode setting as a CellDef, which maps each lowercased dimension to the members the
 * statement names. During the walk one MbrState carries the enclosing FIX and EXCLUDE scopes, calc
 * member blocks, IF conditions and a pass counter, and each CellDef takes a snapshot of it. Member
 * names resolve to dimensions, and member lists expand, through the ICellFixer given to the
 * constructor. After FindCells fills allCells, checkCells tests every CellDef against VCRule
 * anchor rules, filtered through the enclosing IF conditions, and FixFailure wraps failing
 * statements in generated IF text. The walk also counts sparse dimensions used outside FIX lists
 * and sparse mismatches between assignment sides.
 */
package com.brinera.calcmgr.parser.cellcheck;

import com.essbase.api.base.EssException;
import com.brinera.calcmgr.beans.VCRule;
import com.brinera.calcmgr.common.CHashMap;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.interfaces.ICellFixer;
import com.brinera.calcmgr.plugin.essbase.calcscript.CLBParse;
import com.brinera.calcmgr.plugin.essbase.calcscript.ParseException;
import com.brinera.calcmgr.plugin.essbase.calcscript.SimpleNode;
import com.brinera.calcmgr.plugin.essbase.calcscript.Token;

import java.io.InputStream;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class CellCheck {
	/**
	 * Function names, uppercased, mapped to the evaluators used both to collect their members and
	 * to test them against a cell in IF filters; filled by init_inverseFuncs.
	 */
	HashMap<String, InvFunc> inverseFuncs;

	/**
	 * Uppercased member-selection function names; a function found here is not accepted as an
	 * ordinary calc member command body by functionsOK.
	 */
	HashSet<String> mbrSelects;
	SimpleNode root;

	/**
	 * Lowercased names recorded from node type 19 during the walk; nothing else in this class
	 * reads them.
	 */
	HashSet<String> arrayVars = new HashSet<String>();
	/**
	 * Lowercased names recorded from node type 20; addMbr, findMbrs and cleanVars use them so
	 * these names are never treated as members.
	 */
	HashSet<String> vars = new HashSet<String>();
	
	/**
	 * Incremented once per sparse right-hand member missing from the left side in checkAssignMbrs;
	 * never reset, so it accumulates across FindCells calls.
	 */
	public int assignMisMatch = 0;
	public int improperDimUsage = 0;
	public int globalPassCount = 0;
	boolean firstPass = true;

	/**
	 * Rebuilt by each FindCells call, so it is null until the first call and checkCells needs
	 * FindCells to run first.
	 */
	ArrayList<CellDef> allCells;
	private String AllDims[];
	HashSet<String> denseDims = new HashSet<String>();
	HashSet<String> missingMbrs = new HashSet<String>();
	private Writer fw = null;
	ArrayList<String> apps = new ArrayList<String>();
	
	public ArrayList<CellDef> getMismatched() {
		return mismatch;
	}

	public ArrayList<CellDef> getAllCells() {
		return allCells;
	}

	public int getAssignMisMatch() {
		return assignMisMatch;
	}

	public int getImproperDimUsage() {
		return improperDimUsage;
	}

	/**
	 * Handles a SET command: the token after its first token decides whether a BadCalcModeDef is
	 * recorded and whether a pass closes.
	 */
	private void addSetCommand(SimpleNode curr, MbrState state) {
		Token tok = curr.first_token.next;
		// A token of kind 119 or 120 followed by a token of kind 20 is recorded, keeping the token
		// kind so BadCalcModeDef can treat the two apart.
		if(tok.kind==119 ||
		   tok.kind==120){
			if(tok.next.kind==20){
				allCells.add(new BadCalcModeDef(state,curr,tok.kind));	
			}
		}
		// Kind 119 ends the current pass when calculations have been seen since the last boundary,
		// then starts a new count of seen calculations.
		if(tok.kind==119){
			if(state.seenCalcs())
				incGlobalPassCount(state);
			state.resetSeenCalcs();
		}			

	}

 

	/**
	 * Preorder depth-first search returning the first node of the given type, curr itself
	 * included, or null when none is found.
	 */
	SimpleNode findNodeType(SimpleNode curr, int type) {
		if(curr.getId()==type)
			return curr;
		for(int i=0;i<curr.jjtGetNumChildren();i++){
			SimpleNode found=findNodeType((SimpleNode) curr.jjtGetChild(i), type);
			if(found!=null)
				return found;
		}
		return null;
	}

	/**
	 * Walks parent links from curr upward; the search stops with null at a node of id 0 or at a
	 * node with no parent, unless that node itself matches.
	 */
	private SimpleNode findLowestAncestor(SimpleNode curr, int id) {
		if(curr.getId()==id)
			return curr;
		if (curr.getId()==0)
			return null;
		if(curr.jjtGetParent()==null)
			return null;
		return findLowestAncestor((SimpleNode)curr.jjtGetParent(),id);
	} 
	
	/**
	 * True when the nearest enclosing node of type 64 contains a node of type 81 anywhere below
	 * it.
	 */
	boolean blockHasCond(SimpleNode curr) {
		SimpleNode calcmbr=findLowestAncestor(curr,64);
		return (findNodeType(calcmbr,81)!=null);
	}

	/**
	 * Called only when functionsOK failed, so the subtree holds at least one function node; only
	 * the first one in preorder is examined here.
	 */
	private void checkForCalcMode(SimpleNode curr, MbrState state) {
		SimpleNode func=findNodeType(curr,102); 
		boolean iscalcmode = isCalcMode(func);
		if(iscalcmode){
			SimpleNode parmlist = (SimpleNode) func.jjtGetChild(1);
			SimpleNode arg = (SimpleNode) parmlist.jjtGetChild(0);
			String argval = arg.toString().trim().toLowerCase();
			// The first argument text, trimmed and lowercased, picks the mode: block is flagged
			// only when the enclosing block has a type 81 node, cell and topdown are always
			// flagged, and bottomup only clears the top-down flag for later cells.
			if(argval.equals("block")){
				if(blockHasCond(curr))
					allCells.add(new BadCalcModeDef(state,curr,true));
			}else if(argval.equals("cell")){
				allCells.add(new BadCalcModeDef(state,curr,false));
			}else if(argval.equals("topdown")){
				state.setTopDown(true);
				allCells.add(new BadCalcModeDef(state,curr));
			}else if(argval.equals("bottomup")){
				state.setTopDown(false);
			}
		}
		
	}

	private boolean functionsOK(SimpleNode curr) {
		if(curr.getId()==102){
			if(isCalcMode(curr)||isMBRSelect(curr))
				return false;
			return true;
		} 
		for(int i=0;i<curr.jjtGetNumChildren();i++){
			if(!functionsOK((SimpleNode) curr.jjtGetChild(i)))
				return false;
		}
		return true;
	}

	private boolean isCalcMode(SimpleNode func) {
		String name=func.jjtGetChild(0).toString().trim();
		return name.equalsIgnoreCase("@calcmode");
	}

	private boolean isMBRSelect(SimpleNode func) {
		String name=func.jjtGetChild(0).toString().toUpperCase().trim();
		if(mbrSelects.contains(name))
			return true;
		for (String mbrFunc : mbrSelects) {
			if(mbrFunc.startsWith(name))
				return true;
		}
		return false;
	}

	
	/**
	 * CellDef for the member list of a FIX block, created right after the scope is pushed so its
	 * own snapshot already includes that scope.
	 */
	public class FixDef extends CellDef{
		public boolean newPass=false;
		
		private FixDef(MbrState state, SimpleNode fixlist, boolean newPass) {
			super(state, fixlist,false);
			this.newPass=newPass;
		}
		
		@Override
		public String toString() {
			// The image is swapped only for the duration of super.toString so the report shows
			// fix(...) while image keeps the raw list text.
			String oldimage = image;
			image = "fix(" + image +")";
			String retval = super.toString();
			image = oldimage;
			return retval;
		}}

	public class BadCalcModeDef extends CellDef {
		boolean topdown=false;;
		boolean block=true;
		public int getSetTokenKind() { return setTokenKind; }
		int setTokenKind=0;

		/**
		 * Chains to the boolean constructor with block true, then copies the current top-down flag
		 * from the state.
		 */
		private BadCalcModeDef(MbrState state,SimpleNode fixlist,int tokenID){
			this(state, fixlist, true);
			this.setTokenKind=tokenID;
			topdown = state.isTopDown();
		}
		private BadCalcModeDef(MbrState state,SimpleNode fixlist,boolean block) {
			super(state, fixlist);
			this.block =block; 
		}
		private BadCalcModeDef(MbrState state,SimpleNode fixlist) {
			super(state, fixlist);
			topdown = true;
		}
		@Override
		public long countAffectedCells() {
			return 0;
		}
		/**
		 * A SET entry recorded with token kind 120 reports zero blocks; all others use the normal
		 * sparse-block product.
		 */
		@Override
		public long countAffectedBlocks(HashMap<String, HashSet<String>> scope) {
			if(setTokenKind==120)
				return 0;
			return super.countAffectedBlocks(scope);
		}
		public boolean isTopDown() { return topdown; } 
		public boolean isBlock() { return block;}
	}

	/**
	 * Member footprint of one statement. init fills dims from the node and snapshots the MbrState,
	 * the count and scope methods combine dims with the FIX stack, and checkRules and FixFailure
	 * test and rewrite the statement against rules.
	 */
	public class CellDef {

		MbrState state;
		/**
		 * Keys are lowercased dimension names; values hold the member names as resolved. A missing
		 * key and an empty set both mean the statement names no member in that dimension.
		 */
		CHashMap<String, HashSet<String>> dims = new CHashMap<String, HashSet<String>>();
		protected String image="";
		protected boolean inverse=false;
		protected SimpleNode root;
		/**
		 * failedRules, outSideAnchors and reasons are parallel: setFailedRule appends one entry to
		 * each per failure, in rule order.
		 */
		protected ArrayList<Integer> failedRules=new ArrayList<Integer>();
		protected ArrayList<HashMap<String,HashSet<String>>> outSideAnchors=new ArrayList<HashMap<String,HashSet<String>>>();
		protected ArrayList<FailedEnum> reasons = new ArrayList<FailedEnum>(); 
		protected boolean failed;
		protected ArrayList<String> failedMsgs = new ArrayList<String>();
		protected boolean assMis;
		protected ArrayList<String> unqualifiedDims;
		protected ArrayList<String> unqualifiedSparseDims;
		protected boolean isIF=false;
		private boolean calcCmd = false;
		private boolean dataCmd = false;
		private long countedBlocks=0;
		protected long affectedBlocks=0;
		
		public long getCountedBlocks() {
			return countedBlocks;
		}

		public void setCountedBlocks(long setCountedBlocks) {
			this.countedBlocks = setCountedBlocks;
		}

		public long getAffectedBlocks() {
			return affectedBlocks;
		}
		
		/**
		 * Returns 0 for cells built without a state, such as the member collectors created with
		 * null arguments.
		 */
		public int getFixID() {
			return state!=null?this.state.fixBlockKey:0;
		}

		public void setAffectedBlocks(long affectedBlocks) {
			this.affectedBlocks = affectedBlocks;
		}

		/**
		 * Keeps the given map as dims without copying, so changes made through this CellDef show
		 * up in the caller's map.
		 */
		public CellDef(CHashMap<String, HashSet<String>> outsideAnchor,
				boolean inv) {
			this.inverse = inv;
			this.dims = outsideAnchor;
		}
		
		/**
		 * The ifStmt flag is set before init so it is in place even when init returns early for a
		 * null node.
		 */
		protected CellDef(MbrState state, SimpleNode curr, boolean ifStmt) {
			this.isIF=ifStmt;
			init(state, curr);
		}

		public boolean isAssMis() { return assMis; }
		
		public boolean isCalcCmd() { return calcCmd; }
		public boolean isDataCmd() { return dataCmd; }
		
		public int getBeginLine(){
			return root.first_token.beginLine;
		}
	
		/**
		 * Report text; the filter part joins every enclosing IF condition, so two filters f0 and
		 * f1 print as "filter : f0 and f1".
		 */
		@Override
		public String toString() {
			String retval = "\nCellDef:" + image + " on line: " + getBeginLine() + "\n"
				+ "affected Cells: " + countAffectedCells() + "\n" 
				+ "affected blocks: " + this.getAffectedBlocks() + "\n" 
				+ "counted blocks: "+ this.getCountedBlocks();
			if(state!=null){	
				retval +="\nfixblock ID: "+ getFixID();

				retval+="\npass: "+state.pass;
			}

			String filter="";
			
			if(state!=null)
				for (int i = 0; i < state.filterStack.size(); i++) {
					if(filter.length()>0)
						filter+=" and ";
					if(i==0) filter="filter : ";
					filter+=state.filterStack.get(i);
				}
			retval += " " + filter + "\n" + getAffectedBlocksImage();
			return retval;
		}

		/**
		 * For each sparse dimension prints its member count: 1 for the calc member's dimension,
		 * otherwise FIX members minus EXCLUDE members, or "* " with the full calc'ed member count
		 * when no FIX restricts it, for example " market(3)  product(* 12) ".
		 */
		public String getBlkMbrCount() {
			StringBuilder reval = new StringBuilder();
			String calcmbr = state.peekCalcMbr();
			String calcmbrDim = null;
			if(calcmbr!=null)calcmbrDim=fixer.getDimensionForMember(calcmbr);		
			for (String dim : AllDims) {
				dim=dim.toLowerCase();
				if(!denseDims.contains(dim)){
					HashSet<String> mbrs = new HashSet<String>();
					if(calcmbrDim!=null && calcmbrDim.equalsIgnoreCase(dim)){
						mbrs.add(calcmbr);
					}else{
						int prev = 0;
						HashSet<String> exlMbr=new HashSet<String>();
						// Walks the FIX stack from innermost (prev 0) outward until peekFix
						// returns null; a member excluded at any level is removed from the union
						// of the included levels.
						if(state!=null)
							for (HashMap<String, HashSet<String>> curDim = state.peekFix(); 
								 curDim !=null;
								 curDim = state.peekFix(++prev)) {
								boolean excluded = state.peekExclude(prev);
								if(curDim.get(dim)!=null){
									if(excluded)
										exlMbr.addAll(curDim.get(dim));
									else
										mbrs.addAll(curDim.get(dim));
								}
							}
						mbrs.removeAll(exlMbr);
					}
					reval.append(" ");
					reval.append(dim);
					reval.append("(");
					if(mbrs.size()>0 )
						reval.append(mbrs.size());
					else{
						reval.append("* ");
						reval.append(fixer.getCalcDimMbrs(dim).size());
					}
					reval.append(")");
					reval.append(" ");
				}
			}
			return reval.toString();
		}

		/**
		 * Per-dimension description built from getEffectiveScope with calc'ed members: data
		 * commands keep their own members where they name any, other cells use only FIX scope.
		 * Sparse dimensions are marked with "*".
		 */
		public String getAffectedBlocksImage() {
			HashMap<String, HashSet<String>> scope = 
				getEffectiveScope(!dataCmd,true);
			StringBuilder reval = new StringBuilder();
			String calcmbr = state.peekCalcMbr();
			String calcmbrDim = null;
			if(calcmbr!=null)calcmbrDim=fixer.getDimensionForMember(calcmbr);		
			
			for (String dim : AllDims) {
				dim = dim.toLowerCase();
				HashSet<String> mbrs=scope.get(dim);
				// Inside a calc member block the member's own dimension is shown as just that one
				// member.
				if(calcmbrDim!=null && dim.equalsIgnoreCase(calcmbrDim))
				{
					mbrs=new HashSet<String>();
					mbrs.add(calcmbr);
				}
				reval.append("dim: ");
				reval.append(dim);
				if(!denseDims.contains(dim))
					reval.append("*");
				reval.append("(");
				if(mbrs.size()>0)
					reval.append(mbrs.size());
				else{
					mbrs=fixer.getCalcDimMbrs(dim);
					reval.append(" calc'ed mbrs:"+mbrs.size());
				}
				reval.append(")");
				reval.append(" ");
				reval.append(mbrs);
				reval.append("\n");
				
			}
			return reval.toString();
		}
		
		/**
		 * Multiplies the member counts of the sparse dimensions in scope; empty or missing
		 * dimensions count as 1, so sparse sizes 3 and 4 plus one unnamed sparse dimension give
		 * 12. The result is also stored as affectedBlocks.
		 */
		public long countAffectedBlocks(HashMap<String,HashSet<String>> scope) {
			long retval = 1;
			for (String dim : AllDims) {
				dim = dim.toLowerCase();
				if(!denseDims.contains(dim)){
					HashSet<String> mbrs=scope.get(dim);
					if(mbrs==null || mbrs.size()<=0 )
						continue;
					retval *= mbrs.size();
				}
			}
			setAffectedBlocks(retval);
			return retval;
		}

		/**
		 * Product over all dimensions, except the calc member's, of the members in play. Also
		 * rebuilds the unqualified lists, so their getters return null until this has run.
		 */
		public long countAffectedCells() {
			long reval = 1;
			unqualifiedDims=new ArrayList<String>();
			unqualifiedSparseDims=new ArrayList<String>();
			String calcmbr = state.peekCalcMbr();
			String calcmbrDim = null;
			if(calcmbr!=null)calcmbrDim=fixer.getDimensionForMember(calcmbr);
			
			for (String dim : AllDims) {
				String origDim = dim;
				dim=dim.toLowerCase();
				if(calcmbrDim!=null && calcmbrDim.equalsIgnoreCase(dim))
					continue;
				HashSet<String> mbrs = new HashSet<String>();
				HashSet<String> fixmbrs = new HashSet<String>();
				// Only non-empty member sets of the statement count; an empty set falls through to
				// the FIX scope.
				if(dims.get(dim) != null && dims.get(dim).size() > 0)
					mbrs.addAll(dims.get(dim));

				// A data command that names members in this dimension uses only those; every other
				// cell adds the FIX scope members to its own.
				if(!dataCmd || mbrs.size()==0){
					int prev = 0;
					HashSet<String> exlMbr=new HashSet<String>();
					if(state!=null)
						for (HashMap<String, HashSet<String>> curDim = state.peekFix(); 
							 curDim !=null;
							 curDim = state.peekFix(++prev)) {
							boolean excluded = state.peekExclude(prev);
							if(curDim.get(dim)!=null){
								if(excluded)
									exlMbr.addAll(curDim.get(dim));
								else
									fixmbrs.addAll(curDim.get(dim));
							}
						}
					fixmbrs.removeAll(exlMbr);
				}
				HashSet<String> allmbrs=new HashSet<String>();
				allmbrs.addAll(mbrs);
				allmbrs.addAll(fixmbrs);
				
				if(mbrs.size() > 0)
					;
				// With no members at all the dimension is unqualified: its full calc'ed member
				// count multiplies in, unless that count is 0, and the name goes to the dense or
				// sparse list. Sizes 2 (named) and 10 (unqualified) give 20.
				if(allmbrs.size() == 0)
				{
					long dimSize = fixer.getCalcDimMbrs(origDim).size();
					if (denseDims.contains(dim))
						unqualifiedDims.add(dim);
					else
						unqualifiedSparseDims.add(dim);

					if (dimSize != 0)
						reval *= dimSize;
				}else{
					long calcMbrs = allmbrs.size();

					if (calcMbrs != 0)
						reval *= calcMbrs;
				}
			}
			return reval;		
		}

		/**
		 * Builds an MDX query that counts non-empty combinations of the sparse members in scope.
		 * The first dense dimension from denseDims holds the calculated member, so at least one
		 * dense dimension must exist.
		 */
		public String getMDXquery(){
			StringBuilder retval = new StringBuilder();
			StringBuilder crossjoins = new StringBuilder();
			String calcmbr = state.peekCalcMbr();
			String calcmbrDim = null;
			Iterator<String> denseIter = denseDims.iterator();
			// denseDims is a HashSet, so which dense dimension comes first depends on the set's
			// iteration order, not on outline order.
			String calcedMbrDim = denseIter.next();
			retval.append("WITH MEMBER [");
			retval.append(calcedMbrDim);
			retval.append("].[Bcount] AS\n");
			retval.append("'NonEmptyCount (\n");
			if(calcmbr!=null)calcmbrDim=fixer.getDimensionForMember(calcmbr);
			int dimCnt=0;		
			for (String dim : AllDims) {
				dim = dim.toLowerCase();
				if(denseDims.contains(dim))
					continue;
				dimCnt++;
				HashSet<String> mbrs = new HashSet<String>();
				if(calcmbrDim!=null && calcmbrDim.equalsIgnoreCase(dim))
				{
					mbrs.add(calcmbr);
				}else{
					int prev = 0;
					HashSet<String> exlMbr=new HashSet<String>();
					if(state!=null)
						for (HashMap<String, HashSet<String>> curDim = state.peekFix(); 
							 curDim !=null;
							 curDim = state.peekFix(++prev)) {
							boolean excluded = state.peekExclude(prev);
							if(curDim.get(dim)!=null){
								if(excluded)
									exlMbr.addAll(curDim.get(dim));
								else
									mbrs.addAll(curDim.get(dim));
							}
						}
					mbrs.removeAll(exlMbr);
				}
				if(mbrs.size()==0)
					mbrs=fixer.getCalcDimMbrs(dim);
				// Each further sparse dimension wraps what exists: sets {a}, {b}, {c} build "{a}",
				// then "CROSSJOIN({b},{a})", then "CROSSJOIN({c},CROSSJOIN({b},{a}))".
				if(dimCnt==1){
					crossjoins.append(makeSet(mbrs));
				}else{
					crossjoins.insert(0,",");
					crossjoins.insert(0,makeSet(mbrs));
					crossjoins.insert(0,"CROSSJOIN(");
					crossjoins.append(")");
				
				}
			}
			retval.append(crossjoins);
			retval.append(")'\n");
			retval.append("SELECT {[");
			retval.append(calcedMbrDim);
			retval.append("].[Bcount] }ON ROWS,\n");
			// A second dense dimension, when present, puts one level-0 member of it on the columns
			// axis.
			if(denseIter.hasNext()){
				calcedMbrDim=denseIter.next();
				retval.append("{["+calcedMbrDim+"].["+
						fixer.getAnyLvl0forDim(calcedMbrDim)+"]}"+
						"   ON  COLUMNS\n");
			}
			retval.append("FROM [" + fixer.getApp() + "." + 
								 fixer.getDB() + "]\n");
			return retval.toString();			
		}

		/**
		 * Renders members as an MDX set, for example {[East],[West]}, in the set's iteration
		 * order; an empty set gives "{}".
		 */
		String makeSet(HashSet<String> mbrs) {
			if(mbrs.size()==0)
				return "{}";
			Iterator<String> iter = mbrs.iterator();
			StringBuilder retval = new StringBuilder("{");
			while(iter.hasNext()){
				retval.append("[" + iter.next() + "]");
				if(iter.hasNext())
					retval.append(",");
			}
			retval.append("}");
			return retval.toString();
		}
		
		/**
		 * Collects the raw text of every enclosing FIX list under "fix" and every EXCLUDE list
		 * under "exclude"; returns an empty map when the cell has no state.
		 */
		public HashMap<String,HashSet<String>> getEffectiveFixList(){
			HashMap<String,HashSet<String>> retval = 
				new HashMap<String,HashSet<String>>();
			HashSet<String> mbrs=new HashSet<String>();
			HashSet<String> exlMbr = new HashSet<String>(); 
			int prev=0;
			if(state!=null){
				for(String fixList= state.peekFixList();
					fixList != null;
					fixList = state.peekFixList(++prev)){
					boolean excluded = state.peekExclude(prev);
					if(excluded)
						exlMbr.add(fixList);
					else
						mbrs.add(fixList);
				}
				retval.put("fix",mbrs);
				retval.put("exclude",exlMbr);
			}
			return retval;
		}

		
		/**
		 * Members in play per lowercased dimension. With fixOnly, or when the statement names
		 * nothing in a dimension, FIX members minus EXCLUDE members are used; otherwise the
		 * statement's own members are used.
		 */
		public HashMap<String,HashSet<String>>getEffectiveScope(boolean fixOnly,boolean calcedmbrs){
			HashMap<String, HashSet<String>> reval = 
				new HashMap<String,HashSet<String>>();

			for (String dim : AllDims) {
				dim = dim.toLowerCase();
				
				HashSet<String> mbrs = new HashSet<String>();
				if(fixOnly || dims.get(dim)==null || dims.get(dim).size()<=0 ){
					int prev = 0;
					HashSet<String> exlMbr=new HashSet<String>();
					if(state!=null)
						for (HashMap<String, HashSet<String>> curDim = state.peekFix(); 
						 	 curDim !=null;
						 	 curDim = state.peekFix(++prev)) {
							boolean excluded = state.peekExclude(prev);
							if(curDim.get(dim)!=null){
								if(excluded)
									exlMbr.addAll(curDim.get(dim));
								else
									mbrs.addAll(curDim.get(dim));
							}
						}
					mbrs.removeAll(exlMbr);
				}
				else{
					mbrs.addAll(dims.get(dim));
				}
				// An empty result becomes the dimension's full calc'ed member set, so every
				// dimension in AllDims has a non-empty entry when the fixer returns one;
				// calcedmbrs filters named members through the fixer.
				if(mbrs.size()==0 )
					reval.put(dim.toLowerCase(),fixer.getCalcDimMbrs(dim));
				else
					reval.put(dim.toLowerCase(),
						calcedmbrs?fixer.getCalcMbrs(dim, mbrs):mbrs);
			}			
			return reval;
		}

		

		
		public CellDef(MbrState state, SimpleNode curr) {
			init(state, curr);
		}



		/**
		 * Snapshots the state and fills dims according to the node type; the switch order matters
		 * because 30 and 34 fall through into default.
		 */
		public void init(MbrState state, SimpleNode curr) {
			this.root=curr;
			boolean isfix=false;
			if(state!=null){
				// The clone gets its own stacks, so later pushes and pops on the live state leave
				// this cell's scope unchanged; the pass number is the global pass count when this
				// cell is created.
				this.state = (MbrState) state.clone();
				this.state.pass = globalPassCount;
			}

			if(curr==null)
				return;
			this.image = curr.toString().trim();

			SimpleNode xmbr = null;
			SimpleNode mbrOrFunc=null;
			// Types with no case of their own go to default and contribute every member reference
			// found below them.
			switch (curr.getId()) {
				// The whole node text, with variables replaced, is expanded by the fixer; isfix
				// keeps checkDims from flagging its sparse dimensions.
				case 47:
					String[] mbrs = fixer.getMbrList(cleanVars(curr, null));
					addMbrs(mbrs);
					isfix=true;
					break;
				// Data commands are flagged and then fall through to collect their member
				// references like the default case.
				case 30:
				case 34:
					dataCmd=true;
				default:
					addAllXmbrs(curr);
					break;
				case 89:
					SimpleNode lhs_var = (SimpleNode) curr.jjtGetChild(0); //leftside
					xmbr = (SimpleNode) lhs_var.jjtGetChild(0); //xmbr
					if(checkAssignMbrs(lhs_var, (SimpleNode) curr.jjtGetChild(1)))
						assMis=true;
					break; 
				case 87:
					xmbr = (SimpleNode) curr.jjtGetChild(0);
					break;
				case 88:
					addMbr(state.peekCalcMbr());
					break;
				case 74:  
					xmbr = curr;
					break;
				// The first child is a member or function and the second the other end; a ":"
				// token right after the first child selects range expansion, anything else selects
				// generation expansion.
				case 109:
					mbrOrFunc = (SimpleNode) curr.jjtGetChild(0);
					if(mbrOrFunc.last_token.next.image.equals(":"))
						addRangeOrGen(mbrOrFunc,
							(SimpleNode) curr.jjtGetChild(1),true);
					else
						addRangeOrGen(mbrOrFunc,
									  (SimpleNode) curr.jjtGetChild(1),
									  false);

					break;
				case 35:
					calcCmd=true;
					break;
			}

			if (xmbr != null) {
				addXmbr(xmbr); 
			}
			// For anything but a FIX list, each sparse dimension that gets members raises
			// improperDimUsage and puts this cell into mismatch.
			if(checkDims(dims.keySet(),isfix))
				mismatch.add(this);

		}

		/**
		 * Both ends are sent with variables replaced; every member the fixer returns is added
		 * through addMbr, so unknown names and variables are dropped.
		 */
		private void addRangeOrGen(SimpleNode mbrOrFunc,SimpleNode otherMbr,boolean isRange) {
			String[] mbrs = fixer.evaluateRangeOrGen(
				cleanVars(mbrOrFunc, null),
				cleanVars(otherMbr, null), isRange);
			for (int i = 0; i < mbrs.length; i++) {
				addMbr(mbrs[i]);
			}						
		}

		void addMbrOrFunc(SimpleNode mbrOrFunc) {
			SimpleNode child = (SimpleNode) mbrOrFunc.jjtGetChild(0); 
			if(child.getId()==102){
				if(!child.jjtGetChild(0).toString().trim().equalsIgnoreCase("@CALCMODE"))
					addFunction(child);
			}else if(child.jjtGetChild(0).jjtGetNumChildren()>0){
				addReference(child.jjtGetChild(0).jjtGetChild(0).toString().trim());			
			}else
				addMbr(child.jjtGetChild(0).toString().trim());			
		}

		/**
		 * Functions listed in inverseFuncs are evaluated here and their members merged per
		 * dimension; any other function is expanded by the fixer, and a null result adds nothing.
		 */
		private void addFunction(SimpleNode curr) {
			String name = curr.jjtGetChild(0).toString().trim().toUpperCase();
			if(inverseFuncs.get(name)!=null){
				SimpleNode parmList=(SimpleNode) curr.jjtGetChild(1);
				// An EssException from the evaluator is swallowed, so the function then
				// contributes no members.
				try {
					CellDef evaled = inverseFuncs.get(name).eval(parmList);
					for (String dim : evaled.dims.keySet()) {
						HashSet<String> eMbrs = evaled.dims.get(dim);
						if(eMbrs.size()>0){
							if(dims.get(dim)==null)
								dims.put(dim, new HashSet<String>(eMbrs.size()));
							dims.get(dim).addAll(eMbrs);
						}
					}
				} catch (EssException e) {
				}
			}else{
				String[] mbrs=fixer.evaluateFunction(cleanVars(curr,null));
				if(mbrs!=null)
					for (int i = 0; i < mbrs.length; i++) {
						addMbr(mbrs[i]);
					}
			}						
		}

		/**
		 * The reference text goes in as the member name under the dimension the fixer reports for
		 * it; a null dimension drops it.
		 */
		private void addReference(String ref) {
			String dim = fixer.getDimensionForVariable(ref);
			if(dim!=null){
				dim = dim.toLowerCase();
				if(dims.get(dim)==null)
					dims.put(dim, new HashSet<String>());
				dims.get(dim).add(ref);
			}
		}

		private void addMbrs(String[] mbrs) {
			for (String mbr : mbrs) {
				addMbr(mbr);				
			}			
		} 

		/**
		 * Declared variable names are skipped. Double quotes are stripped before lookup, and a
		 * member whose dimension the fixer cannot find is dropped.
		 */
		private void addMbr(String mbr) {
			if(!vars.contains(mbr.toLowerCase().trim())){
				mbr = Util.removeDQuoteString(mbr);
				String dim = fixer.getDimensionForMember(mbr);
				if (dim!=null) {
					dim = dim.toLowerCase();
					if(dims.get(dim)==null)
						dims.put(dim, new HashSet<String>());
					dims.get(dim).add(mbr);
				}
			}
		}

		/**
		 * Stops at each type 74 node found, so nested references below it are reached only through
		 * addXmbr.
		 */
		void addAllXmbrs(SimpleNode curr) {
			if(curr.getId()==74){
				addXmbr(curr);
				return;
			}
			
			for (int i = 0;i<curr.jjtGetNumChildren();i++) {
				addAllXmbrs((SimpleNode) curr.jjtGetChild(i));
			}		
		}

		
		/**
		 * Each child is a term whose first child is either a member or function node (type 54),
		 * which is added, or a nested expression, which is walked again.
		 */
		void addXmbr(SimpleNode xmbr) {
			for (int i = 0; i < xmbr.jjtGetNumChildren(); i++) {
				SimpleNode xterm = (SimpleNode) xmbr.jjtGetChild(i);
				SimpleNode child = (SimpleNode) xterm.jjtGetChild(0);
				if(child.getId()==54){
					addMbrOrFunc(child);				
				}else{
					addXmbr(child);
				}
			}
		}

		/**
		 * Adds other's members into this cell per dimension, creating sets as needed; other is
		 * left unchanged.
		 */
		public void union(CellDef other) {
			for (String dim : other.dims.keySet()) {
				if(other.dims.get(dim) == null)
					continue;
				HashSet<String> otherMbrs = other.dims.get(dim);
				if(dims.get(dim)==null)
					dims.put(dim, new HashSet<String>());
				HashSet<String> thisMbrs = dims.get(dim);
				thisMbrs.addAll(otherMbrs); //set union
			}
		}

		/**
		 * Combines two cells where inverse marks a negated member set. Two plain cells intersect
		 * per dimension; two negated cells union, by De Morgan; mixed pairs take a set difference.
		 * Neither inverse flag changes.
		 */
		public void intersect(CellDef other) {
			if(other.inverse==this.inverse){
				if(this.inverse){
					//-(-A n -B) -> (A U B )
					union(other);
					return;
				}
				// A dimension absent here takes a copy of other's members; dimensions other leaves
				// empty do not restrict this cell.
				for (String dim : other.dims.keySet()) {
					HashSet<String> othermbrs=other.dims.get(dim);
					if(othermbrs.isEmpty())
						continue;
					if(dims.get(dim)==null){
						HashSet<String> newMbrs=new HashSet<String>();
						newMbrs.addAll(othermbrs);
						dims.put(dim,newMbrs);
					}else{
						dims.get(dim).retainAll(othermbrs);
					}
				}
				return;
			}
			// Negated this, plain other: other's members minus this cell's become this cell's set,
			// and other's set is changed as well. Plain this, negated other: other's members are
			// removed here.
			for (String dim : other.dims.keySet()) {
				HashSet<String> othermbrs=other.dims.get(dim);
				if(!othermbrs.isEmpty()){
					if(this.dims.get(dim)==null){
						//if this is ans instance,then you get a set of notins
						if(this.inverse==true){
							HashSet<String> newMbrs=new HashSet<String>();
							newMbrs.addAll(othermbrs);
							dims.put(dim,newMbrs);
						}
						//else other is a set of notins,i.e -> a+,-b -> (a intersect -b) 
						//isnt anything. so no op
					}else if(this.inverse==true){
						othermbrs.removeAll(this.dims.get(dim));
						this.dims.get(dim).clear();
						this.dims.get(dim).addAll(othermbrs); //set diff
					}else{ //othermbrs is negated
						this.dims.get(dim).removeAll(othermbrs); //set diff
					}
				}
			}
		}

		public CellDef negate() {
			inverse=!inverse;
			return this;
		}

		/**
		 * Tests the cell against each rule in order and records every failure. Each rule names an
		 * anchor dimension plus member selections for other dimensions; others and defines hold
		 * "valid" or "invalid". Returns the first failure message, or null when none failed.
		 */
		public String checkRules(ArrayList<VCRule> rules) {
			HashMap<String, HashSet<String>> effectiveScope = getEffectiveScope(false,false);
			for (int i = 0; i < rules.size(); i++) {
				VCRule currRule = rules.get(i);
				String anchor = currRule.anchorDim.toLowerCase();
				
				HashSet<String> cellMbrs = effectiveScope.get(
					anchor);
				String ruleSelect = currRule.dims.get(anchor);
				CHashMap<String, HashSet<String>> outsideAnchor = 
					new CHashMap<String,HashSet<String>>();

				// Anchor check: an empty anchor selection counts as in anchor. Otherwise, for cell
				// scope {Actual, Budget} against rule members {Actual}, Budget is outside the
				// anchor, and the set shrinking from 2 to 1 shows the cell is also in the anchor.
				boolean cellHasMbrsInAnchor = false;
				boolean cellHasMbrsOutsideAnchor = false;

				/*************anchor check**********/
				if(ruleSelect.trim().length()==0)
					cellHasMbrsInAnchor=true;
				else{
					String[] rulembrs = fixer.getMbrList(ruleSelect.trim());
					HashSet<String> ruleMbrSet=new HashSet<String>();
					for (String ruleMbr : rulembrs) {
						ruleMbrSet.add(ruleMbr);
					}
					int cellMbrSetSize = cellMbrs.size();
					if(cellMbrSetSize>0){
						HashSet<String> cellMbrSet = new HashSet<String>();
						cellMbrSet.addAll(cellMbrs);
						cellMbrSet.removeAll(ruleMbrSet);
						if(cellMbrSet.size()>0){
							cellHasMbrsOutsideAnchor = true;
							outsideAnchor.put(anchor, (HashSet<String>)cellMbrSet.clone());
						}
						if(cellMbrSetSize!=cellMbrSet.size())
							cellHasMbrsInAnchor=true;
					}else if (ruleMbrSet.size()>0){
						outsideAnchor.put(anchor, new HashSet<String>());
						cellHasMbrsOutsideAnchor = true;
					}
				}
				
				// Members outside the anchor fail only when the rule marks others invalid and the
				// enclosing IF filters can still be true for those members.
				if(cellHasMbrsOutsideAnchor &&
				   currRule.others.equalsIgnoreCase("invalid")){
					if(checkFilter(outsideAnchor,false)){
						setFailedRule(i,outsideAnchor,FailedEnum.outsideAnchor);
						setFailedMsg("members outside anchor(" + 
								outsideAnchor + ")invalid rule:" + i);
					}
				}
				
				// The rule's other dimensions are checked only when the cell touches the anchor.
				if(cellHasMbrsInAnchor||
				   !currRule.defines.equalsIgnoreCase("invalid")){
					if(cellHasMbrsInAnchor){
						outsideAnchor = new CHashMap<String, HashSet<String>>();
						boolean cellsOutsideRule = false;
						boolean cellsInRule = true;
						// For each non-anchor dimension with a selection, members outside it set
						// cellsOutsideRule; a dimension with no member inside the selection clears
						// cellsInRule; a dimension where the cell has no members counts as
						// outside.
						for (String dim : currRule.dims.keySet()) {
							if(dim.equals(anchor))
								continue;
							ruleSelect = currRule.dims.get(dim);
							if(ruleSelect.trim().length()==0)
								continue;
							String[] rulembrs = fixer.getMbrList(ruleSelect
									.trim());
							HashSet<String> ruleMbrSet = new HashSet<String>();
							for (String ruleMbr : rulembrs) {
								ruleMbrSet.add(ruleMbr);
							}
							cellMbrs = effectiveScope.get(dim);
							int cellMbrSetSize = 0;
							if(cellMbrs != null)
								cellMbrSetSize=cellMbrs.size();
							if (cellMbrSetSize > 0) {
								HashSet<String> cellMbrSet = new HashSet<String>();
								cellMbrSet.addAll(cellMbrs);
								cellMbrSet.removeAll(ruleMbrSet);
								if(cellMbrSet.size()>0){
									cellsOutsideRule = true;
									outsideAnchor.put(dim, (HashSet<String>) cellMbrSet.clone());
								}
								if (cellMbrSetSize == cellMbrSet.size())
									cellsInRule = false;
							} else {
								cellsOutsideRule = true;
								outsideAnchor.put(dim,
										new HashSet<String>());								
							}
						}
						if (cellsOutsideRule
								&& currRule.defines.equalsIgnoreCase("valid")) {
							if(checkFilter(outsideAnchor,false)){
								setFailedRule(i,outsideAnchor,FailedEnum.outsideRule);
								setFailedMsg("Cells Outside rule (" +
									outsideAnchor
											+ " ),  rule defines valid: " + i);
							}
						}
						// A cell lying fully inside a rule that defines invalid fails, unless the
						// IF filters, tested with the rule's own members, exclude it.
						if (cellsInRule
								&& currRule.defines.equalsIgnoreCase("invalid")) {
							if(checkFilter(currRule,false)){
								setFailedRule(i,null,FailedEnum.insideRule);
								setFailedMsg("Cells in rule,  rule defines invalid: "+i);
							}
						}
					}
				}

			}
			if(failed)
				return failedMsgs.get(0);
			return null;
		}

		private void setFailedMsg(String msg) { 
			this.failedMsgs.add(msg);
		}

		/**
		 * Appends to the three parallel failure lists and marks the cell failed; failures from
		 * repeated calls are appended too.
		 */
		private void setFailedRule(int rule,
			HashMap<String, HashSet<String>> outsideAnchor, FailedEnum reason) {
			this.failedRules.add(rule);
			outSideAnchors.add(outsideAnchor);
			reasons.add(reason);
			this.failed=true;
		}
		
		private boolean checkFilter(CHashMap<String, HashSet<String>> outsideAnchor,boolean neg) {
			return checkDimsFilter(outsideAnchor,neg);
		}

		/**
		 * With no enclosing IF the check passes. Otherwise every filter on the stack must evaluate
		 * true against a cell built on the given members; an else filter is evaluated inverted.
		 */
		private boolean checkDimsFilter(
				CHashMap<String, HashSet<String>> outsideAnchor,
				boolean invrse) {
			if(state.filterStack.size()==0)
				return true;
			HashMap<String,HashSet<String>> retval = new HashMap<String, HashSet<String>>();
			for (String dim : outsideAnchor.keySet()) {
				retval.put(dim,(HashSet<String>) outsideAnchor.get(dim).clone());
			}
			for (int i = 0; i < state.filterStack.size(); i++) {
				CondFilter curFilter = state.filterStack.get(i); 
				SimpleNode parenexp = curFilter.root;
				boolean inner = getValue(curFilter.isElse,parenexp,
						new CellDef(outsideAnchor,invrse));
				if(!inner)
					return false;
			}
			return true;
		}

		private boolean checkFilter(VCRule currRule,boolean inverse) {
			return checkDimsFilter(currRule,inverse);
		}

		/**
		 * Same filter test as above, but the context cell holds every member the rule selects
		 * across all its dimensions.
		 */
		boolean checkDimsFilter(
				VCRule currRule,
				boolean inverse) {
			if(state.filterStack.size()==0)
				return true;
			// Both arguments null pick the MbrState constructor, giving an empty cell with no
			// state that serves only to collect members.
			CellDef acell = new CellDef(null, null);
			for (String dim : currRule.dims.keySet()) {
				String ruleSelect = currRule.dims.get(dim);
				if(ruleSelect.trim().length()==0)
					continue;

				String[] mbrs=new String[0];
				mbrs = fixer.getMbrList(ruleSelect.trim());
				for(int i=0;i<mbrs.length;i++){
					acell.addMbr(mbrs[i]);
				}
					
			}
			
			for (int i = 0; i < state.filterStack.size(); i++) {
				CondFilter curFilter = state.filterStack.get(i); 
				SimpleNode parenexp = curFilter.root;
				boolean inner = getValue(curFilter.isElse,parenexp,
						new CellDef(acell.dims, inverse));
				if(!inner)
					return false;
			}
			return true;
		} 

		/**
		 * Edits the statement's first and last token images once per recorded failure, so later
		 * failures wrap around earlier ones. i indexes this cell's failures, and failedRules maps
		 * it to the rule.
		 */
		public void FixFailure(ArrayList<VCRule> rules) {
			for (int i = 0; i < failedRules.size() ; i++) {
				String ifstatement="";
				String endifstatement="";
				
				VCRule rule = rules.get(failedRules.get(i));
				// When the cell itself names members in any dimension the rule selects, only a
				// comment listing those dimensions is emitted and no IF is generated.
				for (String dim : rule.dims.keySet()) {
					String ruleSel = rule.dims.get(dim);
					if(ruleSel==null || ruleSel.length()<=0)
						continue;
					else if(dims.get(dim)==null || dims.get(dim).isEmpty())
						continue;
					if(ifstatement.length()==0) ifstatement="\n/* can't fix rule "+ i+"\n";
					ifstatement+="dimension ["+dim+"] specified \n";
				}

				if(ifstatement.length()!=0) ifstatement+=" */\n";
				if(ifstatement.length()==0){
					switch(reasons.get(i)){
					case insideRule:
						// insideRule builds an OR of not(@ismbr(...)) over the non-anchor
						// selections, so the statement runs only outside the invalid region.
						for (String dim : rule.dims.keySet()) {
							if(dim.equalsIgnoreCase(rule.anchorDim))
								continue;
							String ruleSel = rule.dims.get(dim);
							if(ruleSel==null || ruleSel.length()<=0)
								continue;
							if(ifstatement.length()>0)
								ifstatement+=" OR ";
							ifstatement+="not (@ismbr("+ruleSel+"))";
						}
						break;
					// outsideRule builds an AND of @ismbr(...) over the non-anchor selections,
					// limiting the statement to the valid region.
					case outsideRule:
						for (String dim : rule.dims.keySet()) {
							if(dim.equalsIgnoreCase(rule.anchorDim))
								continue;
							String ruleSel = rule.dims.get(dim);
							if(ruleSel==null || ruleSel.length()<=0)
								continue;
							if(ifstatement.length()>0)
								ifstatement+=" AND ";
							ifstatement+="@ismbr("+ruleSel+")";
						}
						break;
					case outsideAnchor:
						String ruleSel = rule.dims.get(rule.anchorDim);
						if(ruleSel==null || ruleSel.length()<=0)
							break;
						ifstatement+="@ismbr("+ruleSel+")";
						break;
					}
					// An outsideAnchor rule with an empty anchor selection reaches here with an
					// empty condition and yields "if()".
					ifstatement="\nif("+ifstatement+")\n";
					endifstatement="\nENDif\n";
				}
				SimpleNode statement =findStatement(this.root); 
				if(statement!=null){
					// For a type 68 statement, the first variable-name text under the cell's node
					// is prefixed with "(" and the closing " )" is appended after ENDif.
					if(statement.getId()==68){
						String mbr = findMbr(this.root);
						ifstatement=mbr.toString()+"(\n"+ifstatement;
						endifstatement=endifstatement+" )\n";
					}
					statement.first_token.image=ifstatement+
						  statement.first_token.image;
					Token last_token = statement.last_token;
					last_token.image=last_token.image+endifstatement;
				}
			}
		}
		
		/**
		 * Nearest ancestor, or curr itself, of type 77 or 68; null when the walk runs out of
		 * parents.
		 */
		private SimpleNode findStatement(SimpleNode curr) {
			if(curr.getId()==77 || curr.getId()==68)
				return curr;
			if(curr.jjtGetParent()!=null&&curr.jjtGetParent() instanceof SimpleNode)
				return findStatement((SimpleNode) curr.jjtGetParent());
			return null;
		}

		public void addMbrs(HashSet<String> mbrs) {
			for (String mbr : mbrs) {
				addMbr(mbr);
			}
		}

		public String getImage() {
			return this.image;
		}

		public SimpleNode getRoot() {
			return this.root;
		}

		public ArrayList<String> getUnqualifiedDims() {
			return this.unqualifiedDims;
		}

		public ArrayList<String> getUnqualifiedSparseDims() {
			return this.unqualifiedSparseDims;
		}

		public boolean isIF() {
			return this.isIF;
		}

	}

	/**
	 * Rebuilds a node's source text from its tokens, keeping the special tokens before each token
	 * except kinds 54 and 51. A declared variable with no child node becomes the literal 1 so the
	 * fixer receives text it can evaluate.
	 */
	private String cleanVars(SimpleNode curr, StringBuilder buff) {
		if(buff==null)
			buff = new StringBuilder();
		if(curr.getId()== 71 //varname 
		   && curr.jjtGetNumChildren()==0 //didnt return mbr
		   && vars.contains(curr.first_token.image.trim().toLowerCase())){
			StringBuffer tokenImage = new StringBuffer();
			// JavaCC special tokens chain backward from the token, so inserting each at position 0
			// restores source order.
			Token currSpecial = curr.first_token.specialToken;
			while (currSpecial != null) {
				if(currSpecial.kind!=54 && //exclude XMBRs
				   currSpecial.kind!=51) //exclude {
					tokenImage.insert(0,currSpecial.image);
				currSpecial = currSpecial.specialToken;
			}
			tokenImage.append("1");
			buff.append(tokenImage.toString());
			
			return buff.toString();
		}
		
		
		// Walks tokens from first to last: when a token opens the next child node, that child is
		// rebuilt by recursion and the walk resumes after the child's last token.
		Token cur = curr.first_token;
		int currChild=0;
		while(cur!=null){
			boolean skipCurr=false;
			if(currChild<curr.jjtGetNumChildren()){
				SimpleNode child = (SimpleNode) curr.jjtGetChild(currChild); 
				if(cur==child.first_token){
					cleanVars(child,buff);
					currChild++;
					cur = child.last_token;
					if(cur==curr.last_token)
						cur=null;
					else if(cur!= null)
						cur=cur.next;
					skipCurr=true;
				}
			}
			// A token that belongs to no child is copied with its special tokens; reaching the
			// node's last token ends the walk.
			if(!skipCurr){
				StringBuffer tokenImage = new StringBuffer();
				Token currSpecial = cur.specialToken;
				while (currSpecial != null) {
					if(currSpecial.kind!=54 && //exclude XMBRs
						currSpecial.kind!=51) //exclude {
						tokenImage.insert(0,currSpecial.image);
					currSpecial = currSpecial.specialToken;
				}
				tokenImage.append(cur.image);
				buff.append(tokenImage.toString());
				if(cur==curr.last_token)
					cur=null;
				else
					cur=cur.next;
			}
		}
		return buff.toString();
	}

	protected ICellFixer fixer;
	
	/**
	 * Reads all dimension names as given and the dense ones lowercased, then builds the function
	 * tables; every later lookup lowercases dimension names before comparing.
	 */
	public CellCheck(ICellFixer fixer){
		this.fixer=fixer;
		this.AllDims = this.fixer.getDimensions();
		String[] dims = this.fixer.getDenseDimensions();
		for (String dim : dims) {
			denseDims.add(dim.toLowerCase());
		}
		init_inverseFuncs();
		init_MemberSelects();
	}

	/**
	 * Prints each cell with a valid or failed banner. For a failed cell, the first failure message
	 * yields the rule index to print, and FixFailure then rewrites the script tokens for every
	 * failure of that cell.
	 */
	public void checkCells(ArrayList<VCRule> rules) {
		for (CellDef cell : allCells) {
			String failedreason = null;
			if((failedreason = cell.checkRules(rules))==null){
				System.out.println("cell ok");
				System.out.println("----------valid CELL top----------");
				System.out.println(cell);
				System.out.println("----------valid CELL bottom----------");
				System.out.println();
				System.out.println();
				continue;
			}
			System.out.println("cell failed rule " + failedreason);
			System.out.println("----------failed CELL top----------");
			System.out.println(cell);
			System.out.println("----------failed CELL bottom----------");
			// the failure message ends with the index of the failed rule
			int failedRule = Integer.parseInt(failedreason.substring(failedreason.lastIndexOf(':') + 1).trim());
			cell.FixFailure(rules);
			System.out.println("----------Rule failed top----------");
			System.out.println(rules.get(failedRule));
			System.out.println("----------Rule failed bottom----------");
			System.out.println();
		}
	}

	/**
	 * Parses the script, walks it with a fresh state and closes the last pass when calculations
	 * remain. Counters, vars and mismatch are not reset, so they accumulate across calls on one
	 * instance.
	 */
	public void FindCells(String script) throws ParseException {
		allCells = new ArrayList<CellDef>();
		CLBParse parser = new CLBParse(new StringReader(script));
		root = parser.Input();
		MbrState state = new MbrState();
		FindCells(root, state);
		if(state.seenCalcs())
			incGlobalPassCount(state);
	}

	public void FindCells(InputStream script) throws ParseException {
		allCells = new ArrayList<CellDef>();
		CLBParse parser = new CLBParse(script);
		root = parser.Input();
		MbrState state = new MbrState();
		FindCells(root, state);
		if(state.seenCalcs())
			incGlobalPassCount(state);
	}
	
	/**
	 * One enclosing IF condition; isElse marks the else branch, where the condition is treated as
	 * negated.
	 */
	public static class CondFilter {
		SimpleNode root;
		boolean isElse;
		
		public CondFilter(boolean b, SimpleNode parenexp) {
			isElse=b;
			root=parenexp;
		}
		
		@Override
		public String toString() {
			return isElse?"not ( " + root.toString().trim() + " )":root.toString();
		}

	}
	
	/**
	 * Scope carried down the walk. The fix, exclude, fix-list and fix-ID stacks grow and shrink
	 * together through pushFix and popFix; calc member and filter stacks are separate.
	 */
	public static class MbrState implements Cloneable{
		public int pass = 0;
		
		ArrayList<HashMap<String, HashSet<String>>> fixStack = new ArrayList<HashMap<String, HashSet<String>>>();
		ArrayList<Boolean> excludeStack = new ArrayList<Boolean>();
		ArrayList<String> calcMbrStack = new ArrayList<String>();
		ArrayList<CondFilter> filterStack = new ArrayList<CondFilter>();
		ArrayList<Integer> fixIDstack = new ArrayList<Integer>();
		ArrayList<String> fixListStack = new ArrayList<String>();
		/**
		 * Static, so block keys are unique across every MbrState and every CellCheck in the
		 * process.
		 */
		static int nextFixBlockKey=1;
		/**
		 * Reassigned on every pushFix, popFix and pass boundary, so cells share a key only when
		 * created within the same segment between those events.
		 */
		int fixBlockKey=0;
		boolean isTopDown=false;
		boolean seenCalcs=false;
		

		@Override
		public String toString() {
			return fixStack.toString() + calcMbrStack.toString();
		}
		
		/**
		 * The copy gets new lists but the same elements, so FIX member maps and CondFilter objects
		 * are shared with the original; only push and pop stay separate.
		 */
		@Override
		public Object clone() {
			MbrState x = null;
			try {
				x = (MbrState) super.clone();
				x.fixStack = new ArrayList<HashMap<String, HashSet<String>>>();
				x.calcMbrStack = new ArrayList<String>();
				x.excludeStack = new ArrayList<Boolean>();
				x.filterStack = new ArrayList<CondFilter>();
				x.fixIDstack = new ArrayList<Integer>();
				x.fixBlockKey=this.fixBlockKey;
				x.isTopDown=this.isTopDown;
				x.seenCalcs=this.seenCalcs;
				x.fixListStack = new ArrayList<String>(this.fixListStack.size());
			} catch (CloneNotSupportedException e) {
				x = new MbrState();
			}
			x.fixStack.addAll(this.fixStack);
			x.excludeStack.addAll(this.excludeStack);
			x.filterStack.addAll(this.filterStack);
			x.calcMbrStack.addAll(this.calcMbrStack);
			x.fixIDstack.addAll(this.fixIDstack);
			x.fixListStack.addAll(this.fixListStack);
			return x;
		}

		/**
		 * Pushes one entry on each parallel stack; the excluded flag marks an EXCLUDE block, whose
		 * members are subtracted in scope calculations.
		 */
		void pushFix(HashMap<String, HashSet<String>> fixDims,boolean excluded,String fixList) {
			this.excludeStack.add(excluded);
			this.fixStack.add(fixDims);
			this.fixListStack.add(fixList);
			this.fixBlockKey=getNextFixID(); 
			this.fixIDstack.add(this.fixBlockKey);
		}

		private int getNextFixID() {
			return nextFixBlockKey++;

		}

		void pushCalcMbr(String calcmbr) {
			this.calcMbrStack.add(calcmbr);
		}

		/**
		 * Returns null on an empty stack and leaves every stack unchanged; otherwise it also
		 * issues a fresh block key.
		 */
		HashMap<String, HashSet<String>> popFix() {
			if(fixStack.size()>0){
				excludeStack.remove(excludeStack.size()-1);
				fixListStack.remove(fixListStack.size()-1);
				fixIDstack.remove(fixIDstack.size()-1);
				fixBlockKey=getNextFixID();
				return fixStack.remove(fixStack.size()-1);
			}
			return null;
		}

		HashMap<String, HashSet<String>> peekFix() {
			return peekFix(0);
		}
		
		Boolean peekExclude(){
			return peekExclude(0);
		}

		/**
		 * prev counts outward from the innermost entry; once prev reaches the stack size this
		 * returns null, which ends the scope loops in CellDef.
		 */
		HashMap<String, HashSet<String>> peekFix(int prev) {
			if(fixStack.size()-prev>0)
				return fixStack.get(fixStack.size()-1-prev);
			else
				return null;
		}

		Boolean peekExclude(int prev) {
			if(excludeStack.size()-prev>0)
				return excludeStack.get(excludeStack.size()-1-prev);
			return null;
		}
		String popCalcMbr(){
			if(calcMbrStack.size()>0)
				return calcMbrStack.remove(calcMbrStack.size()-1);
			return null;
		}

		public String peekCalcMbr() {
			if(calcMbrStack.size()>0)
				return calcMbrStack.get(calcMbrStack.size()-1);
			return null;
		}

		public String peekFixList() {
			if(fixListStack.size()>0)
				return fixListStack.get(fixListStack.size()-1);
			return null;
		}

		public String peekFixList(int prev) {
			if(fixListStack.size()-prev>0)
				return fixListStack.get(fixListStack.size()-1-prev);
			return null;
		}
		
		
		/**
		 * The then branch stores isElse false and the else branch true.
		 */
		public void pushFilter(SimpleNode parenexp,boolean thenClause) {
			this.filterStack.add(new CondFilter(!thenClause,parenexp));
		}
		
		public CondFilter popFilter(){
			if(this.filterStack.size()>0)
				return this.filterStack.remove(filterStack.size()-1);
			return null;
		}

		private void pushSetCmd(SimpleNode curr) {
		}

 
		public boolean isTopDown() {
			return isTopDown;
		}

		public void setTopDown(boolean b) {
			this.isTopDown=b;
		}

		public boolean seenCalcs() {
			return seenCalcs;
		}
		
		public void resetSeenCalcs(){
			seenCalcs=false;
		}
		public void setSeenCalcs(){
			seenCalcs=true;
		}
	}

	/**
	 * Dispatches on node type; types handled here do their own descent, so their children are not
	 * walked again by default.
	 */
	private void FindCells(SimpleNode curr, MbrState state) {
		switch (curr.getId()) {
		// Types 19 and 20 only record names; type 20 names are later skipped as members.
		case 19:
			SimpleNode xmbr = (SimpleNode) curr.jjtGetChild(0);
			arrayVars.add(xmbr.toString().trim().toLowerCase());
			break;
		case 20:
			SimpleNode variable = (SimpleNode) curr.jjtGetChild(0);
			vars.add(variable.toString().trim().toLowerCase());
			break;
		// Type 62 gets a pass boundary before and after its children.
		case 62:
			state.setSeenCalcs();
			addGroupBlock(curr, state);			
			break;
		case 74: // member refs
		case 87:
		case 89: // leftside
		case 109: // mbr, mbr, range of mbr
			addCell(curr, state);
			state.setSeenCalcs();
			break;				
		case 35: // calcascommand ...
			state.setSeenCalcs();
			addCell(curr, state);
			break;
		case 30:
		case 34://datacopycmd or dataclearcmd
			state.setSeenCalcs();
			addDataCmd(curr, state);
			break;
			
		// 45 and 46 both open a FIX scope; 46 pushes it as excluded.
		case 45:
		case 46:
			addToFix(curr, state);
			break;
			
		case 64: //calcmbr ...
			addToCalcMbr(curr, state);		
			state.setSeenCalcs();
			break;		
		case 88: // calcmbr command
			// Calc member commands outside any type 78 ancestor are ignored.
			if(findLowestAncestor(curr,78)==null)
				break;
			if(functionsOK(curr)){
				state.setSeenCalcs();
				addCell(curr, state);
				break;
			}
			checkForCalcMode(curr,state);
			break;
		// SET commands may record calc-mode cells and close passes but do not mark calculations as
		// seen.
		case 36: //set commands
			addSetCommand(curr,state);
			break;
		case 80: // if
			state.setSeenCalcs();
			addToCond(curr,state);
			break;
		// Unlisted node types are only containers: their children are walked with the same state.
		default:
			for (int i = 0; i < curr.jjtGetNumChildren(); i++) {
				FindCells((SimpleNode) curr.jjtGetChild(i),state);
			}
		}

	}

	private void addDataCmd(SimpleNode curr, MbrState state) {
		allCells.add(new CellDef(state, curr));
	}

	private void addCell(SimpleNode curr, MbrState state) {
		allCells.add(new CellDef(state, curr));
		
	}

	private String findMbr(SimpleNode curr) {
		if(curr.getId()==71){
			return curr.toString().trim();
		}
		String retval=null;
		for (int i = 0; i < curr.jjtGetNumChildren(); i++) {
			retval=findMbr((SimpleNode) curr.jjtGetChild(i));
			if(retval!=null)
				return retval;
		}
		return null;
	}

	private HashSet<String> getAllNodeTypeAsString(HashSet<String> list,int type,SimpleNode curr) {
		if(curr.getId()==type){
			list.add(curr.toString().trim());
			return list;
		}
		for (int i = 0; i < curr.jjtGetNumChildren(); i++) {
			getAllNodeTypeAsString(list,type,(SimpleNode) curr.jjtGetChild(i));
		}
		return list;
	}

	/**
	 * The first child's text is the calc member for every statement under the second child; it is
	 * pushed before and popped after them.
	 */
	private void addToCalcMbr(SimpleNode curr, MbrState state) {
		SimpleNode calcmbr = (SimpleNode) curr.jjtGetChild(0);
		SimpleNode stmts = (SimpleNode) curr.jjtGetChild(1);
		state.pushCalcMbr(calcmbr.toString().trim());
		for (int i = 0; i < stmts.jjtGetNumChildren(); i++) {
			FindCells((SimpleNode) stmts.jjtGetChild(i),state);
		}
		state.popCalcMbr();		
	}

	/**
	 * Child 0 is skipped; children from index 1 are walked as one pass.
	 */
	private void addGroupBlock(SimpleNode curr, MbrState state) {
		if(state.seenCalcs())
			incGlobalPassCount(state);
		state.resetSeenCalcs();		
		for (int i = 1; i < curr.jjtGetNumChildren(); i++) {
			FindCells((SimpleNode) curr.jjtGetChild(i),state);
		}
		if(state.seenCalcs())
			incGlobalPassCount(state);
		state.resetSeenCalcs();
	}

	/**
	 * Closes a pass: issues a new block key and returns the count before the increment.
	 */
	int incGlobalPassCount(MbrState state) {
		state.fixBlockKey=state.getNextFixID();
		return globalPassCount++;
	}

	/**
	 * Opens a pass boundary when calculations preceded this FIX, pushes the expanded FIX members
	 * grouped by lowercased dimension, and walks the body. Members with no known dimension are
	 * dropped.
	 */
	private void addToFix(SimpleNode curr, MbrState state) {
		boolean newPass=false;
		if(state.seenCalcs()){
			incGlobalPassCount(state);
		}
		SimpleNode fixlist = (SimpleNode) curr.jjtGetChild(0);
		
		String[] mbrs = fixer.getMbrList(cleanVars(fixlist,null));
		HashMap<String,HashSet<String>> dims = new HashMap<String, HashSet<String>>();
		for (int i = 0; i < mbrs.length; i++) {
			String dim = fixer.getDimensionForMember(mbrs[i]);
			if(dim==null)
				continue;
			dim = dim.toLowerCase();
			if(dims.get(dim)==null)
				dims.put(dim, new HashSet<String>());
			dims.get(dim).add(mbrs[i]); 
		}
		
		// The pushed fix-list text is used by getEffectiveFixList; the FixDef is created only
		// after the push so its snapshot includes this scope.
		state.pushFix(dims, curr.getId()==46,fixlist.toString());
		allCells.add(new FixDef(state,fixlist,newPass));
		state.resetSeenCalcs();

		for (int i = 1; i < curr.jjtGetNumChildren(); i++) {
			FindCells((SimpleNode) curr.jjtGetChild(i),state);
		}
		// Leaving the FIX closes another pass if the body calculated anything, so FIX(a) x; ENDFIX
		// FIX(b) y; ENDFIX gives x pass 0 and y pass 1.
		state.popFix();
		if(state.seenCalcs())
			incGlobalPassCount(state);
		state.resetSeenCalcs();
	}

	/**
	 * Compares member names on both sides by dimension, skipping dense ones. With left {East} and
	 * right {East, West} in one sparse dimension, West is missing, so the counter rises by 1 and
	 * the result is true.
	 */
	boolean checkAssignMbrs(SimpleNode lhs, SimpleNode rhs) {
		boolean retval = false;
		CellDef lhsCD = new CellDef(null, null);
		CellDef rhsCD = new CellDef(null, null);

		lhsCD.addMbrs(findMbrs(lhs,new HashSet<String>()));
		rhsCD.addMbrs(findMbrs(rhs,new HashSet<String>()));

		for (String dim : rhsCD.dims.keySet()) {
			HashSet<String> rhsMbrs = rhsCD.dims.get(dim);
			if(denseDims.contains(dim.toLowerCase()))
				continue;
			HashSet<String> lhsMbrs = lhsCD.dims.get(dim);
			if (lhsMbrs != null && lhsMbrs.size() > 0) {
				for (String mbr : rhsMbrs) {
					if (!lhsMbrs.contains(mbr)){
						 retval = true;
						 assignMisMatch++;
					}
				}
			}
		}

		return retval;
	}

	/**
	 * Collects the text of type 71 nodes without children that are not declared variables; a type
	 * 71 node with children contributes nothing.
	 */
	private HashSet<String> findMbrs(SimpleNode curr, HashSet<String> hash) {
		if(curr.getId()==71){ //varname
			if(curr.jjtGetNumChildren()==0){ 
				if(!vars.contains(curr.toString().trim().toLowerCase()))
					hash.add(curr.toString().trim());
			}
		}else{
			for (int i = 0; i < curr.jjtGetNumChildren(); i++) {
				findMbrs((SimpleNode) curr.jjtGetChild(i),hash);
			}
		}
		return hash;
	}

	/**
	 * Flags IF conditions that name sparse members: the cell keeps the condition as root and
	 * image, and goes into mismatch.
	 */
	void checkCondMbrs(SimpleNode parenexp, MbrState state) {
		CellDef lhsCD = new CellDef(state, null,true);
		lhsCD.addMbrs(findMbrs(parenexp,new HashSet<String>()));
		if(checkDims(lhsCD.dims.keySet(),false)){
			lhsCD.root=parenexp;
			lhsCD.image=parenexp.toString();
			mismatch.add(lhsCD);
		}
		
	}
		
	/**
	 * Counts one improper use per sparse dimension in dims for non-FIX input; FIX lists never
	 * count. Two sparse keys add 2.
	 */
	boolean checkDims(Set<String> dims,boolean isFix) {
		boolean retval=false;
		for (String dim : dims) {
			if(!isFix && !denseDims.contains(dim.toLowerCase())){
				retval=true;
				improperDimUsage++;
			}
		}
		return retval;
	}


	/**
	 * Cells and IF conditions that reference sparse members outside a FIX list, filled during
	 * FindCells.
	 */
	ArrayList<CellDef> mismatch = new ArrayList<CellDef>();

	/**
	 * Child 0 is the condition. Child 1 is the then-statements when its type is 76, otherwise it
	 * is the else block; child 2 then holds the else block.
	 */
	void addToCond(SimpleNode curr, MbrState state) { 
		SimpleNode parenexp = (SimpleNode) curr.jjtGetChild(0);
		checkCondMbrs(parenexp,state);

		SimpleNode thenStmts=null;
		SimpleNode elseBlock = null;
		if(curr.jjtGetNumChildren()>1){
			thenStmts = (SimpleNode) curr.jjtGetChild(1);
			if(thenStmts.getId()!=76){//not elseifcond
				elseBlock=thenStmts;
				thenStmts=null;
			}else
				if(curr.jjtGetNumChildren()>2)
					elseBlock=(SimpleNode) curr.jjtGetChild(2);
		}		
		// Statements under each branch inherit the condition as a filter; pop restores the stack
		// before the other branch.
		if(thenStmts!=null){
			state.pushFilter(parenexp,true);
			for (int i = 0; i < thenStmts.jjtGetNumChildren(); i++) {
				FindCells((SimpleNode) thenStmts.jjtGetChild(i),state);
			}
			state.popFilter();
		}
		if(elseBlock!=null){
			state.pushFilter(parenexp,false);
			for (int i = 0; i < elseBlock.jjtGetNumChildren(); i++) {
				FindCells((SimpleNode) elseBlock.jjtGetChild(i),state);
			}
			state.popFilter();
		}
	}

	/* evaluates a filter expression against the members of the given cell context */
	private boolean getValue(boolean inverse,SimpleNode exprs,CellDef context) {
		// Evaluates a condition for a context cell, where inverse negates the meaning. Constructs
		// it cannot evaluate return true, so a filter never rejects a cell on their account.
		boolean retval;
		switch (exprs.getId()) {
		// Children are evaluated uninverted from the left; the loop stops at the first one that is
		// true, and the result is negated when inverse is set.
		case 90: //ANDexprs
			if(exprs.jjtGetNumChildren()==1)
				return getValue(inverse, (SimpleNode) exprs.jjtGetChild(0), context);
			retval = getValue(false, (SimpleNode) exprs.jjtGetChild(0), context);
			for (int i = 1; i < exprs.jjtGetNumChildren() && !retval; i += 1) {
				retval = getValue(false, (SimpleNode) exprs.jjtGetChild(i), context);
			}

			if(inverse)
				return !retval;
			return retval;

		// Children are evaluated inverted, stopping once one yields true; that result is returned
		// as is under inverse and negated otherwise.
		case 91://OR
			if(exprs.jjtGetNumChildren()==1)
				return getValue(inverse, (SimpleNode) exprs.jjtGetChild(0), context);
			retval=getValue(true,(SimpleNode) exprs.jjtGetChild(0), context);
			for (int i = 1; i < exprs.jjtGetNumChildren() && !retval; i += 1) {
				retval|=getValue(true,(SimpleNode) exprs.jjtGetChild(i), context);
			}
			if(inverse)
				return retval;
			return !retval;
		// Compares the truth values of operands pairwise along the chain: "==" needs equal values,
		// any other operator needs different ones, and the first violation returns false.
		case 92: //relop
			if(exprs.jjtGetNumChildren()==1)
				return getValue(inverse, (SimpleNode) exprs.jjtGetChild(0), context);
			else{
				boolean innerval=getValue(inverse, (SimpleNode) exprs.jjtGetChild(0), context);
				for (int i = 1; i < exprs.jjtGetNumChildren();i += 2) {
					String tok=((SimpleNode) exprs.jjtGetChild(i)).first_token.image;
					boolean innerval2=getValue(inverse, (SimpleNode) exprs.jjtGetChild(i+1), context);
					if(tok.equals("==")){
						if(innerval!=innerval2)
							return false;
					}else{ //!=
						if(innerval==innerval2)
							return false;
					}
					innerval=innerval2;
				}
				return true;
			}

		case 93: //weirdassign
			if(exprs.jjtGetNumChildren()==1)
				return getValue(inverse, (SimpleNode) exprs.jjtGetChild(0), context);
			return true;
		// A first child whose first token has kind 102 flips inverse for the operand; any other
		// two-child form returns true.
		case 96:// notbased
			if(exprs.jjtGetNumChildren()==1)
				return getValue(inverse, (SimpleNode) exprs.jjtGetChild(0), context);
			if(((SimpleNode)exprs.jjtGetChild(0)).first_token.kind==102)
				return getValue(!inverse, (SimpleNode) exprs.jjtGetChild(1), context);
			return true;

		case 95: //plusminus stmt
			if(exprs.jjtGetNumChildren()==1)
				return getValue(inverse, (SimpleNode) exprs.jjtGetChild(0), context);
			return true;
		case 94: //multdiv op
			if(exprs.jjtGetNumChildren()==1)
				return getValue(inverse, (SimpleNode) exprs.jjtGetChild(0), context);
			return true;
		// Types 79, 88, 97 and 54 only pass their first child through.
		case 79: return getValue(inverse, (SimpleNode) exprs.jjtGetChild(0), context);
		case 88: return getValue(inverse, (SimpleNode) exprs.jjtGetChild(0), context);
		case 97: return getValue(inverse, (SimpleNode) exprs.jjtGetChild(0), context);
		case 54: return getValue(inverse, (SimpleNode) exprs.jjtGetChild(0), context);
		// Type 87 descends to its child and shares the single-term handling below with type 74.
		case 87: 
			exprs = (SimpleNode) exprs.jjtGetChild(0);
			break;
		case 74: 
			break;
		case 73: 
			return true;
		// A function call is evaluated against the context; an EssException counts as true.
		case 102: 
			try {
				return evalFuntion(inverse,exprs,context);
			} catch (EssException e1) {
				return true;
			}
		case 110: //relfunc
			if(exprs.jjtGetNumChildren()==1) return true;
			if(exprs.first_token.kind==133)
				return true;
			return true;
		// Anything unlisted, including type 73 and type 110, evaluates true.
		default:
			return true;
		}	

		// An expression with more than one term returns true; a single term is evaluated through
		// its first child.
		if(exprs.jjtGetNumChildren()>1)
			return true;
		SimpleNode xmbrTerm=(SimpleNode)exprs.jjtGetChild(0);
		return getValue(inverse, (SimpleNode) xmbrTerm.jjtGetChild(0), context);
	}
	
	/**
	 * Only functions registered in inverseFuncs are evaluated; any other function makes the
	 * condition false.
	 */
	private boolean evalFuntion(boolean inverse,SimpleNode curr,CellDef context) throws EssException {
		SimpleNode parmList = null;
		if(curr.jjtGetNumChildren()>1)
			parmList=(SimpleNode) curr.jjtGetChild(1);
		String name = curr.jjtGetChild(0).toString().trim().toUpperCase();
		if(this.inverseFuncs.get(name)!=null)
			return inverseFuncs.get(name).eval(inverse, parmList,context);
		return false;
		
	}
	
	public class InvFunc{

		int lookup;
		private String mbrSelFunc;

		public InvFunc(int parm) {
			lookup=parm;
		}

		public InvFunc(int i, String mbrSelFunc) {
			this(i);
			this.mbrSelFunc=mbrSelFunc;
		}

		/**
		 * The first dimension of the function's members that the context lacks returns true; the
		 * first one the context has decides: true when a context member lies inside the function
		 * members, or under inverse outside them. Context {a,b} against {a} gives true both ways;
		 * context {a} under inverse gives false.
		 */
		public boolean eval(boolean inverse,SimpleNode parmlist,CellDef context) throws EssException{
			String[] mbrs;
			if(this.mbrSelFunc==null)
				mbrs=fixer.getMbrList(parmlist.jjtGetChild(lookup).toString());
			else
				mbrs=fixer.getMbrList(mbrSelFunc +"("+parmlist.jjtGetChild(lookup).toString()+")");
			CellDef acell=new CellDef(null, null);
			for(int i=0;i<mbrs.length;i++){
				acell.addMbr(mbrs[i]);
			}
			for(String cellDim: acell.dims.keySet()){
				HashSet<String> funcmbrs=acell.dims.get(cellDim);
				if(context.dims.get(cellDim)==null){
					if(funcmbrs!=null && funcmbrs.size()>0) return true;
					continue;
				}
				HashSet<String> contexmbrs=new HashSet<String>();
				contexmbrs.addAll(context.dims.get(cellDim));
				int contextSize=contexmbrs.size();
				contexmbrs.removeAll(funcmbrs);
				if(inverse){
					if(contexmbrs.size()>0)return true;
					return false;
				}
				if(contextSize!=contexmbrs.size()) return true;
				return false;
			}
			return true;
		}

		/**
		 * Expands the parameter the same way and returns the members as a plain cell with no
		 * state.
		 */
		public CellDef eval(SimpleNode parmlist) throws EssException{
			String[] mbrs;
			if(this.mbrSelFunc==null)
				mbrs=fixer.getMbrList(parmlist.jjtGetChild(lookup).toString());
			else
				mbrs=fixer.getMbrList(mbrSelFunc +"("+parmlist.jjtGetChild(lookup).toString()+")");
			CellDef retval=new CellDef(null, null);
			for(int i=0;i<mbrs.length;i++){
				retval.addMbr(mbrs[i]);
			}
			return retval;
		}

	}
					
	/**
	 * Repeated names in the list collapse when added to the set.
	 */
	void init_MemberSelects(){
		String mbrSelectsNames[] = { "@ALLANCESTORS", "@ANCEST",
				"@ALLANCESTORS", "@ANCEST", "@ANCESTORS", "@ATTRIBUTE",
				"@BETWEEN", "@CHILDREN", "@CURRMBR", "@DESCENDANTS", "@EQUAL",
				"@EXPAND", "@GENMBRS", "@IALLANCESTORS", "@IANCESTORS",
				"@ICHILDREN", "@IDESCENDANTS", "@ILANCESTORS", "@ILDESCENDANTS",
				"@ILSIBLINGS", "@IRDESCENDANTS", "@IRSIBLINGS", "@ISIBLINGS",
				"@LANCESTORS", "@LDESCENDANTS", "@LEVMBRS", "@LIKE", "@LIST",
				"@LSIBLINGS", "@MATCH", "@MBRCOMPARE", "@MBRPARENT",
				"@MEMBER", "@MERGE", "@NEXTSIBLING", "@NOTEQUAL", "@PARENT",
				"@PREVSIBLING", "@RANGE", "@RDESCENDANTS", "@RELATIVE",
				"@REMOVE", "@RSIBLINGS", "@SHARE", "@SHIFTSIBLING",
				"@SIBLINGS", "@UDA", "@WITHATTR", "@XRANGE" };

		mbrSelects = new HashSet<String>();
		for (int i = 0; i < mbrSelectsNames.length; i++) {
			mbrSelects.add(mbrSelectsNames[i]);
		}
	}

	void init_inverseFuncs() {
		inverseFuncs=new HashMap<String, InvFunc>();
		this.inverseFuncs.put("@ISMBR", 
				new InvFunc(0));
		this.inverseFuncs.put("@ISIANCEST", 
				new InvFunc(0,"@IANCESTORS"));
		this.inverseFuncs.put("@ISANCEST", 
				new InvFunc(0,"@ANCESTORS"));
		this.inverseFuncs.put("@ISCHILD", 
				new InvFunc(0,"@CHILDREN"));
		this.inverseFuncs.put("@ISICHILD", 
				new InvFunc(0,"@ICHILDREN"));
		this.inverseFuncs.put("@ISDESC", 
				new InvFunc(0,"@DESCENDANTS"));
		this.inverseFuncs.put("@ISATTRIBUTE", 
				new InvFunc(0,"@ATTRIBUTE"));
	}

	
	
	/**
	 * Why a rule failed: members outside the anchor, outside the rule's valid region, or inside
	 * its invalid region; FixFailure picks the generated condition from it.
	 */
	public static enum FailedEnum{
		outsideAnchor,
		outsideRule,
		insideRule
	}

	public class myboolean{
		/**
		 * Two flags set independently; maybe() is true when both or neither were set, and false
		 * when exactly one was.
		 */
		boolean yes;
		boolean no;

		public myboolean(){
			reset();
		}

		void reset(){ yes=false;no=false;}
		
		/** sets yes to true */
		void setTrue(){ this.yes=true; }
		/** sets no to true */
		void setFalse(){ this.no=true; }

		/** if both yes and no is set..maybe */
		boolean maybe(){ if(yes != no) return false; else return true;}
	}
}
