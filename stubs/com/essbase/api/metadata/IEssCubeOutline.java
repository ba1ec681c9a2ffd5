// Stand-in for the Essbase Java API, written from the calls of this code (not from the real library).
package com.essbase.api.metadata;

import com.essbase.api.base.EssException;
import com.essbase.api.base.IEssIterator;
import com.essbase.api.datasource.IEssCube;

/**
 * An opened outline. Changes made through it (dimension order, storage, compression dimension) reach the database
 * with save().
 */
public interface IEssCubeOutline
{
	public IEssDimension findDimension(String name) throws EssException;

	/** A member by name; a dimension name gives the dimension's top member. */
	public IEssMember findMember(String name) throws EssException;

	public IEssIterator getDimensions() throws EssException;

	public boolean isNonUniqueMemberNameEnabled() throws EssException;

	public IEssDimension getASOCompressionDimension() throws EssException;

	public void setASOCompressionDimension(IEssDimension dimension) throws EssException;

	/** Moves a dimension (its top member) after previousSibling, or first when that is null. */
	public void moveMember(IEssMember member, IEssMember newParent, IEssMember previousSibling) throws EssException;

	public void verify() throws EssException;

	public void save(IEssCube.EEssRestructureOption option) throws EssException;

	public boolean isOpen() throws EssException;

	public void close() throws EssException;

	public IEssCube getCube() throws EssException;
}
