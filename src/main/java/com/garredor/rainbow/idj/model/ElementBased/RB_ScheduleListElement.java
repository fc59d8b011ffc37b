/*
 * Groups the occurrences of every child element into titled sections for a schedule list, and
 * exposes them as one flat sequence of rows with section titles. regroupOccurences puts each
 * occurrence in an archive section, an in-progress section or a section for its start day, and
 * keeps the archive section last. sortSectionAndUpdateIndex then orders the sections and the
 * occurrences inside each one, and rebuilds the flat row index from them. The index depends on the
 * sections, so the two steps always run in that order. The constructor runs them only for
 * non-error data, and filterChildrenListWithText runs them after every filter.
 */
package com.garredor.rainbow.idj.model.ElementBased;

import com.garredor.rainbow.idj.Constantes;
import com.garredor.rainbow.idj.R;
import com.garredor.rainbow.idj.model.datatypes.RB_DataOccurence;
import com.garredor.rainbow.idj.model.datatypes.RB_GeolocData;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.TreeMap;

public class RB_ScheduleListElement extends RB_ListElement {


	private static final long serialVersionUID = 1L;
	/**
	 * One entry per row, in display order, pointing to a section and a row inside it;
	 * sortSectionAndUpdateIndex rebuilds this list.
	 */
	private ArrayList<OccurenceIndexData> m_SectionContentIndex;
	/**
	 * Sections in display order, each a single-entry TreeMap from the section title to that
	 * section's occurrences.
	 */
	private ArrayList<TreeMap<String, ArrayList<RB_DataOccurence>>> m_SectionContent;

	public RB_ScheduleListElement(Object rootObject) {
		super(rootObject);

		if (!isError()) 
		{
			// On regroupe les données par période
			regroupOccurences();

			// On trie tous les éléments et on met à jour l'index
			sortSectionAndUpdateIndex();
		}		
	}

	//-------------------------------------------
	//   Construction de l'index des occurences
	//-------------------------------------------

	private void regroupOccurences()
	{
		// A new list is made on every call, so a rebuild after filtering drops the old sections;
		// sectionsIndexes maps a title to its position in this list.
		m_SectionContent = new ArrayList<TreeMap<String,ArrayList<RB_DataOccurence>>>();
		int childrenCount = getChildrenCount();
		// The pattern has no year, so occurrences starting on the same weekday, day and month
		// share one day section.
		DateFormat dayFormatter = new SimpleDateFormat("EEEE d MMMM", Locale.getDefault());
		String archivedEventSectionTitle = Constantes.context.getResources().getString(R.string.archived_activities);
		String inProgressEventSectionTitle = Constantes.context.getResources().getString(R.string.in_progress_activities);
		TreeMap<String, Integer> sectionsIndexes = new TreeMap<String, Integer>();
		boolean hasArchives = false;

		for (int i=0; i<childrenCount; i++)
		{
			RB_Element elem = getElemAtIndex(i);
			int elemOccurenceCount = elem.getOccurenceCount(); 
			for (int j=0; j<elemOccurenceCount; j++)
			{
				String sectionTitle;

				// The isOver test comes before isInProgress, so an occurrence for which both are
				// true is archived.
				RB_DataOccurence occurence = elem.getOccurenceAtIndex(j);

				// Formatage de la clef de section pour l'élément courant
				if (occurence.isOver())
				{
					sectionTitle = archivedEventSectionTitle;					
					hasArchives = true;
				}
				else if (occurence.isInProgress())
				{
					sectionTitle = inProgressEventSectionTitle; 							
				}
				else
				{
					sectionTitle = dayFormatter.format(occurence.getStartDateTimestamp());
				}

				// Cherche si une section existe déjà pour cette occurence
				Integer indexInSections = sectionsIndexes.get(sectionTitle);

				// Nouvelle section à gérer
				if (indexInSections == null)
				{  
					// Construction de la section
					ArrayList<RB_DataOccurence> occurencesList = new ArrayList<RB_DataOccurence>();
					occurencesList.add(occurence);
					TreeMap<String, ArrayList<RB_DataOccurence>> theSection = new TreeMap<String, ArrayList<RB_DataOccurence>>();
					theSection.put(sectionTitle, occurencesList);

					// Once created, the archive section stays last: it is appended at the end, and
					// each later new section goes just before it. Only the archive shifts, so the
					// other stored indexes stay valid. Example: with [Monday, Archives] and a new
					// Tuesday, theIndex is 2 and the archive index becomes 2. theIndex then drops
					// to 1, and inserting at 1 gives [Monday, Tuesday, Archives].
					int theIndex = m_SectionContent.size();

					if (hasArchives && sectionTitle != archivedEventSectionTitle)
					{	// Mis à jour de l'index si nécessaire et de la clef d'indexation des archives
						sectionsIndexes.put(archivedEventSectionTitle, theIndex);
						theIndex--;
					}

					// Ajout de la section à la liste
					m_SectionContent.add(theIndex , theSection);
					sectionsIndexes.put(sectionTitle, theIndex);					
				}
				else
				{
					TreeMap<String, ArrayList<RB_DataOccurence>> theSection = m_SectionContent.get(indexInSections);
					ArrayList<RB_DataOccurence> theOccurencesList = theSection.firstEntry().getValue();
					theOccurencesList.add(occurence);
				}
			}
		}		
	}

	private void sortSectionAndUpdateIndex()
	{
		final String archivedEventSectionTitle = Constantes.context.getResources().getString(R.string.archived_activities);
		final String inProgressEventSectionTitle = Constantes.context.getResources().getString(R.string.in_progress_activities);


		// The in-progress section sorts first and the archive section last. Day sections compare
		// by element 0 of their lists, which is the first occurrence added, because the lists are
		// only sorted in the loop below.
		Collections.sort(m_SectionContent, new Comparator<TreeMap<String,ArrayList<RB_DataOccurence>>>() {

			@Override
			public int compare(TreeMap<String, ArrayList<RB_DataOccurence>> lhs,
					TreeMap<String, ArrayList<RB_DataOccurence>> rhs) {
				int res = 0;

				String section1 = lhs.keySet().iterator().next();
				String section2 = rhs.keySet().iterator().next();

				if (section1.equals(inProgressEventSectionTitle) || section2.equals(archivedEventSectionTitle))
				{
					res = -1;
				}
				else if (section2.equals(inProgressEventSectionTitle) || section1.equals(archivedEventSectionTitle))
				{
					res = 1;
				}
				else
				{
					res = lhs.firstEntry().getValue().get(0).compareTo(rhs.firstEntry().getValue().get(0));
				}
				return res;
			}

		});


		// Example: sections [In progress with 2, Monday with 1] give the rows (0,0,top), (0,1) and
		// (1,0,top), so getOccurenceCount is 3 and getSeparatorName(2) returns the Monday title.
		m_SectionContentIndex = new ArrayList<OccurenceIndexData>();		

		for (int i=0; i<m_SectionContent.size(); i++)
		{
			TreeMap<String, ArrayList<RB_DataOccurence>> theSection = m_SectionContent.get(i);
			String theKey = theSection.firstKey();
			ArrayList<RB_DataOccurence> theOccurenceList = theSection.get(theKey);
			Collections.sort(theOccurenceList);
			for (int j=0; j<theOccurenceList.size(); j++)
			{
				OccurenceIndexData theOccurenceIndex = new OccurenceIndexData();
				theOccurenceIndex.sectionTitle = theKey;
				theOccurenceIndex.sectionIndex = i;
				theOccurenceIndex.rowWithinSection = j; 
				if (j == 0)
					theOccurenceIndex.topOfSection = true; 

				m_SectionContentIndex.add(theOccurenceIndex);
			}		
		}		
	}

	protected RB_Element buildChildFromRootData(Object data)
	{
		return new RB_ScheduleItemElement(data);
	}

	public void filterChildrenListWithText(String filterStr)
	{
		// Sections and the index are built from the children, so both are rebuilt once the base
		// class has filtered them.
		super.filterChildrenListWithText(filterStr);
		// On regroupe les données par période
		regroupOccurences();

		// On trie tous les éléments et on met à jour l'index
		sortSectionAndUpdateIndex();
	}


	public String getDefaultCellStyleName() {
		return "schedulecell_0";
	}


	/**
	 * Each child is asked with onlyFuturOccurences set to false, so the value passed here filters
	 * nothing; withPictures is passed through, and the results are joined in child order.
	 */
	public ArrayList<RB_GeolocData> getGPS_PointList(boolean onlyFuturOccurences, boolean withPictures)
	{
		ArrayList<RB_GeolocData> foundLocs = new ArrayList<RB_GeolocData>(30);

		int count = getChildrenCount();
		for (int i=0; i<count; i++)
		{
			RB_Element element = getChildAtIndex(i);
			ArrayList<RB_GeolocData> theElementLocs = element.getGPS_PointList(false, withPictures);
			foundLocs.addAll(theElementLocs);

		}
		return foundLocs;
	}

	/**
	 * A row past the end of its section's list gives null; an index outside m_SectionContentIndex
	 * throws IndexOutOfBoundsException.
	 */
	public RB_DataOccurence getOccurenceAtIndex(int index)
	{
		RB_DataOccurence occurence = null;
		OccurenceIndexData data = m_SectionContentIndex.get(index); 
		TreeMap<String, ArrayList<RB_DataOccurence>> theSection = m_SectionContent.get(data.sectionIndex);
		ArrayList<RB_DataOccurence> occurenceList = theSection.get(data.sectionTitle);
		if (data.rowWithinSection < occurenceList.size())
		{
			occurence = occurenceList.get(data.rowWithinSection);
		}
		return occurence;
	}

	public int getOccurenceCount() {
		return m_SectionContentIndex.size();
	}

	/**
	 * Only the first row of a section returns its title; every other row returns null, so each
	 * title shows once.
	 */
	public String getSeparatorName(int index)
	{
		String sectionName = null;
		OccurenceIndexData data = m_SectionContentIndex.get(index); 
		if (data.topOfSection == true)
		{
			sectionName = data.sectionTitle;
		}
		return sectionName;
	}

	/**
	 * Counts children that are not over and have a location, either their own or in an occurrence.
	 * The loop stops as soon as two are found.
	 */
	public boolean hasMultipleGeolocalizableElements()
	{
		int geolocalizableElemCount = 0;
		int childrenCount = getChildrenCount();
		for (int i=0; i<childrenCount; i++) 
		{
			if (geolocalizableElemCount > 1)
				break;

			RB_Element theItem = getChildAtIndex(i);

			if (!theItem.isOver() && (theItem.hasGPSLocation() || theItem.hasGPSLocationWithinOccurences()))
			{
				geolocalizableElemCount++;
			}

		}
		return geolocalizableElemCount > 1;
	}

	/**
	 * The match ignores case and accepts the two schedule cell names; a null name throws
	 * NullPointerException.
	 */
	public boolean isCellStyleNameValid(String styleName)
	{
		ArrayList<String> lowerCasedValidStyleNames = new ArrayList<String>();
		lowerCasedValidStyleNames.add("schedulecell_0");
		lowerCasedValidStyleNames.add("schedulecell_1");

		String compareString = styleName.toLowerCase();
		return lowerCasedValidStyleNames.contains(compareString);
	}

	//-----------------------------------------------------------------------

	private class OccurenceIndexData implements Serializable
	{
		private static final long serialVersionUID = 1L;
		public String sectionTitle;
		public int sectionIndex;
		public int rowWithinSection;
		public boolean topOfSection;
	}
	
}
