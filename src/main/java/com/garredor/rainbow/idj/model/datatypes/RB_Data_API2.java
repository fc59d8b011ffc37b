package com.garredor.rainbow.idj.model.datatypes;

import java.util.List;
import java.util.Map;

/***
 * Classe représentant une réponse de l'API v2
 * Il est possible que le serveur échoue à remplir la tache demandée. 
 * Le champ "status" de la réponse peut alors être différent de "OK".
 * Dans ce cas, la classe stocke le message d'erreur (clé "error_msg") 
 * afin que celui-ci puisse être affiché à l'utilisateur.
 * En outre, dans le cas où le status est OK, la valeur du champ "value" est
 * conservée comme objet racine, et peut être utilisée comme data classique
 * 
 */
public class RB_Data_API2 extends RB_Data
{
	private static final long	serialVersionUID	= 1L;

	// Message d'erreur renvoyé par le serveur
	String m_errorMessage = null;
	
	// Message supplémentaire
	String m_extraMessage = null;

	/**
	 *  Constructeur
	 */
	public RB_Data_API2(Object jsonRootObject)
	{
		super(jsonRootObject);

		// A response without "status" counts as OK. Its "value" becomes the root, otherwise
		// error_msg is kept and the object is flagged in error. The envelope is read unless the
		// download itself failed (the base class's state; isError() below is true with error_msg).
		if (!super.isError())
		{
			// Read before setRootObject, because after that, keys are looked up in the "value"
			// object.
			m_extraMessage = getStringForKey("extra_msg");
			
			if (!hasObjectForKey("status") || getStringForKey("status").equalsIgnoreCase("OK"))
			{
				setRootObject(getObjectForKey("value"));
			}
			else
			{
				m_errorMessage = getStringForKey("error_msg");
				setIsError(true);
			}
		}
		
	}

	/**
	 * The list and map constructors skip envelope parsing.
	 */
	public RB_Data_API2(List<Map<String, Object>> list)
	{
		super(list);
	}

	public RB_Data_API2(Map<String, Object> map)
	{
		super(map);
	}

	/**
	 * @return	Le message d'erreur renvoyé par le serveur
	 */
	@Override
	public String	getErrorMessage()
	{
		return "" + m_errorMessage;
	}
	
	/**
	 * @return	le message supplémentaire
	 */
	public String	getExtraMessage() { return m_extraMessage; }
	
	/**
	 * @return Vrai si une erreur s'est produite
	 */
	@Override
	public boolean isError()
	{
		// Any object carrying error_msg counts as an error, whatever its status.
		return (super.isError() || (hasObjectForKey("error_msg")));
	}
}
