/*
 * Captures the generic type List<PortfolioPrizeRecord> so Gson can deserialize a JSON array into
 * it.
 */
package hk.ralteto.schoolinkdev.fragments.portfolio;

import com.google.gson.reflect.TypeToken;

import hk.ralteto.schoolinkdev.models.portfolio.PortfolioPrizeRecord;

import java.util.List;

class PortfolioPrizeRecordListToken extends TypeToken<List<PortfolioPrizeRecord>>{}
