package com.garredor.rainbow.idj.model.retriever;

import com.garredor.rainbow.idj.model.datatypes.RB_DataType;

/**
 * Maps an RB_DataType to a URL, and answers whether parameters may follow it.
 */
public interface URLSupplyer
	{
		String supplyURLForDataType ( RB_DataType type );
		boolean acceptParametersToBeAddedAfter ();
	}
