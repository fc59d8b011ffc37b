package com.garredor.rainbow.idj;

import android.content.Context;

/**
 * Class regroupant toutes les constantes utilisées par l'application
 */
public class Constantes {
	/**
	 * Intervalle de validité des données
	 * Durée pendant laquelle, le cache sera utilisé (en secondes)
	 */
	public static final long DATA_VALIDITY_INTERVAL = 2700;

	/**
	 * Intervalle de validité des images
	 * Durée pendant laquelle, le cache sera utilisé (en secondes)
	 */
	public static final long IMAGE_VALIDITY_INTERVAL = 172800; // 48h

	/**
	 * Clé d'envoi du titre de la page à ouvrir dans l'intent
	 */
	public static String kPageTitleExtraKey = "kPageTitleExtraKey";

	/**
	 * Clé d'envoi de la demande de forcer le rafraichissement des données (cache)
	 */
	public static String kForceDataRefresh = "kForceDataRefresh";


	/**
	 * Context de l'application (pour l'avoir accessible depuis l'ensemble de l'appli)
	 */
	public static Context context;
}
