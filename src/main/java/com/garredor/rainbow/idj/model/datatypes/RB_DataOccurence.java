package com.garredor.rainbow.idj.model.datatypes;

import android.annotation.SuppressLint;

import com.garredor.rainbow.idj.Constantes;
import com.garredor.rainbow.idj.R;
import com.garredor.rainbow.idj.Tools;
import com.garredor.rainbow.idj.model.ElementBased.RB_Element;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/***
 * Classe RB_DataOccurence
 * 
 */
public class RB_DataOccurence extends RB_Data implements Comparable<RB_DataOccurence>, RB_DataLocationLinkedObject
{
	private static final long	serialVersionUID	= 1L;

	private final	String	OCCURENCE_START_DATE_KEY = "startDateUnix";
	private final	String	OCCURENCE_DURATION_KEY = "duration";
	private final	String	OCCURENCE_LOCATION_KEY = "location";
	
	private 		RB_Element	m_linkedElement;
	
	/**
	 * One formatter is shared by every occurrence. Its pattern is whatever the last caller
	 * applied.
	 */
	private static SimpleDateFormat	s_dateFormatter; 
	
	/**
	 * 
	 * @param rootObject
	 * @param linkedElement
	 */
	public RB_DataOccurence(Object rootObject, RB_Element linkedElement) {
		super(rootObject);
		m_linkedElement = linkedElement;
	}

	/**
	 * 
	 * @return le formateur de date utilisé pour construire les dates des occurrences
	 */
	private SimpleDateFormat getDateFormatter(String formatStr) {
		
		if(s_dateFormatter == null)
		{
			s_dateFormatter =  new SimpleDateFormat(formatStr, Locale.getDefault());
		}
		// The pattern is reapplied on every call because the shared formatter may still hold
		// another caller's pattern.
		s_dateFormatter.applyPattern(formatStr);
		
		return s_dateFormatter;
	}
	
	
	
	/**
	 * Seconds left are turned into days, rounded up. 90000 s gives 1.04, so 2 days; 86400 s gives
	 * 1; -3600 s gives 0.
	 */
	private int getTimeLeftInDays() {
		double fractionalDays = ((double)getTimeLeft())/Tools.NB_SEC_BY_DAY;
		return (int) Math.ceil(fractionalDays);
	}
	
	/**
	 * comparaison des timestamp de debut des occurrences
	 */
	@Override
	public	int compareTo(RB_DataOccurence	another) {
		// Ordering uses start time only, so two occurrences with the same start compare as 0.
		return this.getStartDateTimestamp().compareTo(another.getStartDateTimestamp());
	}

	/**
	 * getter pour les donnees de l'occurrence
	 */
	@Override
	public RB_Data getData() {
		return getLinkedElement();
	}
	
	/**
	 * @return durée de l'occurence de façon textuelle
	 */
	public String		getDuration()
	{
		// Minutes are turned into seconds for the formatter, e.g. 90 gives 5400.
		return Tools.durationTextRepresentation(getDurationInMinutes() * 60, true);
	}
	
	/**
	 * @return durée de l'occurence
	 */
	public int	getDurationInMinutes()
	{
		return getIntForKey(OCCURENCE_DURATION_KEY);
	}
	
	/**
	 * @return Timestamp de la date de fin
	 */
	public Timestamp	getEndTimestamp()
	{
		Timestamp	ts = getStartDateTimestamp();
		// The cast applies before the multiplication, so the result is computed in long. 60
		// minutes gives 3600 s, which is 3,600,000 ms.
		long durationInSeconds = (long) getDurationInMinutes()*60;
		long	millisDuration = durationInSeconds * 1000;
		return new Timestamp(ts.getTime() + millisDuration);
	}

	/**
	 * @return	l'élément lié à l'occurence
	 */
	public	RB_Element	getLinkedElement() { return m_linkedElement; }

	public RB_DataLocation getLocation() {

		RB_DataLocation location = null;
		Object dataLocationObj = getObjectForKey(OCCURENCE_LOCATION_KEY);
		if (dataLocationObj != null)
		{
			// This occurrence becomes the linked object, so the location can fall back on the
			// element's title and on the start date as subtitle.
			location = new RB_DataLocation(dataLocationObj, this);
		}
		
		return location;
	}
	
	/**
	 * @return String representing the start date with the given format
	 */
	@SuppressLint("SimpleDateFormat")
	public String getStartDateString(String formatStr)
	{
		Timestamp ts = getStartDateTimestamp();
		return getDateFormatter(formatStr).format(ts);
	}

	/**
	 * @return Timestamp de la date de début
	 */
	public Timestamp	getStartDateTimestamp()
	{
		int	unix = getIntForKey(OCCURENCE_START_DATE_KEY);
		// The start is stored in Unix seconds. Widening to long before ×1000 is required, since
		// e.g. 1,700,000,000 × 1000 overflows an int.
		long millisUnix = (long) unix * 1000;
		return new Timestamp(millisUnix);
	}

	/**
	 * @return la date de debut de l'occurence
	 */
	@Override
	public String getSubtitle() {
		// Whole-day occurrences use the day-only format.
		int dateFormatId = isWholeDay()? R.string.element_relation_occ_day_date_format : R.string.element_relation_occ_date_format;
		return getStartDateString(Constantes.context.getString(dateFormatId));
	}

	/**
	 * @return Temps restant avant la fin de l'occurrence, en secondes
	 */
	public long	getTimeLeft()
	{
		// Both values are whole seconds, so the result turns negative once the occurrence has
		// ended.
		long	now = new Date().getTime() / 1000;
		long	end = getEndTimestamp().getTime() / 1000;
		return end-now;
	}
	
	/**
	 * @return Description textuelle du temps restant (chaine brute, sans texte d'habillage)
	 */
	public String	getTimeLeftDescription()
	{
		String leftDescription = null;
		if (isWholeDay())
		{
			int nbDays = getTimeLeftInDays();
			// 1 means it ends within the next 24 h ("today") and 2 means "tomorrow". Larger counts
			// get the "s" suffix, while 0 or negative counts get " ".
			switch (nbDays)
			{
				case 1:
					leftDescription = Constantes.context.getString(R.string.schedule_timeleft_value_today);
					break;
				case 2:
					leftDescription = Constantes.context.getString(R.string.schedule_timeleft_value_tomorrow);
					break;
				default:
					String suffix = " ";
					if (nbDays > 1)
					{
						suffix = "s";
					}
					leftDescription = Constantes.context.getString(R.string.time_tostring_day, nbDays, suffix);
					break;
			}
		}
		else
		{
			// Seconds left are narrowed to int for the formatter.
			leftDescription = Tools.durationTextRepresentation((int) getTimeLeft(), true);
		}
		return leftDescription;
	}

	/**
	 * @return Titre
	 */
	@Override
	public String	getTitle()
	{
		return getLinkedElement().getTitle();
	}

	public String getTitleForTimeLeft() {
		String title;
		// This matches cases 1 and 2 of getTimeLeftDescription, so title and value stay
		// consistent.
		if (isWholeDay() && (getTimeLeftInDays() == 1 || getTimeLeftInDays() == 2))
		{
			title = Constantes.context.getString(R.string.schedule_timeleft_title_ends);
		}
		else
		{
			title = Constantes.context.getString(R.string.duration_left);
		}
		return title;
	}

	public boolean hasLocation() {
		Object dataLocationObj = getObjectForKey(OCCURENCE_LOCATION_KEY);
		return (dataLocationObj != null);
	}

	@Override
	public boolean hasMoreDataToDisplay() {
		// Pas de bouton de détail
		return false;
	}
	
	/**
	 * @return	si l'occurence est commencée, false sinon.
	 */
	public boolean	hasStarted() {
		Timestamp	ts = getStartDateTimestamp();
		Timestamp	now = new Timestamp(new Date().getTime());
		return ts.before(now);
	}
	
	/**
	 * 
	 * @return si l'occurrence est en cours
	 */
	public boolean isInProgress() {
		Timestamp	now = new Timestamp(new Date().getTime());
		Timestamp	ts = getStartDateTimestamp();
		
		// si l'occurrence n'a pas commencé, elle n'est pas en cours
		if(ts.before(now) == false) {
			return false;
		}
		
		Timestamp	end = getEndTimestamp();
		// si l'occurrence n'est pas finie (ie la date de fin est après 'now'), elle est en cours
		if(end.after(now) == true) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * 
	 * @return	'true' si l'occurence est passée
	 */
	public boolean	isOver()
	{
		Timestamp	end = getEndTimestamp();
		Timestamp	now = new Timestamp(new Date().getTime());
		return end.before(now);
	}
	
	/**
	 * @return vrai si l'occurence dure un nombre entier de jours et commence à minuit
	 */
	public boolean	isWholeDay()
	{
		boolean isWholeDay = false;

		int duration = getDurationInMinutes();
		// The duration must be a multiple of 1440 minutes, 0 included, and the start must fall at
		// 00:00 in the default time zone. Seconds are not checked.
		if (duration%(24*60) == 0)
		{
			Calendar cal = Calendar.getInstance();
			cal.setTime(getStartDateTimestamp());
			int hours = cal.get(Calendar.HOUR_OF_DAY);
			int minutes = cal.get(Calendar.MINUTE);
			
			if (hours == 0 && minutes == 0)
			{
				isWholeDay = true;
			}
		}
		
		return isWholeDay;
	}
}
