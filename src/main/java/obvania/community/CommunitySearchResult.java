/*
 * Indexes an array of community search results by model id, so one model can be looked up by id or
 * all of them iterated.
 */
package obvania.community;

import java.util.Collection;
import java.util.HashMap;

public class CommunitySearchResult {
	//map from model ID --> CommunityModel
	private HashMap<Integer, CommunityModel> idMap = new HashMap<Integer, CommunityModel>();

	public CommunitySearchResult(CommunityModel[] results) {
		for (int i=0; i<results.length; i++) {
			CommunityModel model = results[i];
			// A later model with a repeated id replaces the earlier one.
			idMap.put(model.getId(), model);
		}
	}
	
	CommunityModel getModel(int id) {
		// Returns null for an id not in the results.
		return idMap.get(id);
	}
	
	Collection<CommunityModel> getModels() {
		return idMap.values();
	}
}
