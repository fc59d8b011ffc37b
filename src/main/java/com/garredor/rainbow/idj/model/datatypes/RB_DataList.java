package com.garredor.rainbow.idj.model.datatypes;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/***
 * Classe permettant de parcourir la liste de sous objets
 *
 */
public abstract class RB_DataList extends RB_Data
{
	private static final	long					serialVersionUID	= 1L;

	private TreeMap<String, RB_Data> 		m_CachedSubOjbects;
	private List<Map<String, Object>>			m_List;

	/**
	 *  Constructeur
	 */
	public RB_DataList(Object rootObject) {
		super(rootObject);
	}
	
	/**
	 * Created on first use. Keys are the index written as text, e.g. index 3 is stored under "3".
	 */
	private TreeMap<String, RB_Data> getCachedSubObjectsMap() {
		if(m_CachedSubOjbects == null) {
			m_CachedSubOjbects = new TreeMap<String, RB_Data>();
		}
		return	m_CachedSubOjbects;
	}

	/**
	 * Ajoute un objet à la liste
	 * 
	 * @param val
	 */
	@SuppressWarnings("unchecked")
	protected void add(Object val)
	{
		((List<Object>)getRootObject()).add(val);
	}
	
	/**
	 * Construit le sous objet lié à l'index renseigné
	 * @return			l'objet construit
	 */
	protected RB_Data buildSubObject(final int index) { return null; }
	
	/**
	 * @param index
	 * recupration d'un element
	 * @return l'object demandé
	 */
	public Object	getAtIndex(int index)
	{
		if(isError)	return null;
		
		Object obj = null;
		
		// Each index is built once by buildSubObject and cached. If the build returns null, the
		// lookup misses every time and the object is rebuilt on each call.
		if(hasSpecificSubObjects()) {
			String cachedObjKey = ""+index;
			obj = getCachedSubObjectsMap().get(cachedObjKey);
			if(obj == null) {
				obj = buildSubObject(index);
				getCachedSubObjectsMap().put(cachedObjKey, (RB_Data) obj);
			}
		} else
			obj = getList().get(index);
		
		return obj;
	}
	
	@SuppressWarnings("unchecked")
	protected List<Map<String, Object>> getList() {
		if(m_List == null) {
			// The root object is cast on first access only. setList can replace the list
			// afterwards.
			m_List = (List<Map<String, Object>>) getRootObject();
		}
		return m_List;
	}

	/**
	 * @return nombre d'objets dans la liste
	 */
	public int getListCount()
	{
		if(isError)	return 0;
		return getList().size();
	}

	/**
	 * recupere un object depuis une map ayant un certaint index
	 * @param key cle
	 * @param index
	 * @return object associe a la cle 
	 */
	@SuppressWarnings("unchecked")
	protected Object getObjectForKeyFromMapAtIndex(String key, int index)
	{
		Object objectToReturn = null;
		
		// An index past the end or an entry that is not a LinkedHashMap yields "" rather than
		// null.
		if (!isError && getList().size() > index)
		{
			objectToReturn = getList().get(index);
			
			if (objectToReturn instanceof LinkedHashMap<?, ?>)
			{
				objectToReturn = ((LinkedHashMap<String, Object>) objectToReturn).get(key);
			}
			else
			{
				objectToReturn = null;
			}
		}

		if (objectToReturn == null)
		{
			objectToReturn = "";
		}

		return objectToReturn;
	}

	/**
	 * @return Vrai si la classe possède des sous objets spécifiques
	 */
	protected abstract boolean hasSpecificSubObjects();

	@Override
	public boolean isError()
	{
		// The list is also in error whenever its root object is not a list.
		return(super.isError() || !rootObjIsList());
	}
	
	/**
	 * @param index
	 * supprime l'objet situé à l'index donné et retourne l'object qui a été supprimé
	 * @return
	 */
	@SuppressWarnings("unchecked")
	protected Object remove(int index) {
		
		// Cache keys are positions, and removal shifts every later entry down. Cached objects from
		// index to the old end are dropped so they get rebuilt at their new positions. This must
		// run before the removal, while getListCount still gives the old size.
		if(hasSpecificSubObjects()) {
			int listCount = getListCount();
			for(int i = index ; i < listCount ; ++i) {
				getCachedSubObjectsMap().remove(""+i);
			}
		}
		return ((List<Object>)getRootObject()).remove(index);
	}
	
	protected void setList(List<Map<String, Object>> list) {
		m_List = list;
	}
}
