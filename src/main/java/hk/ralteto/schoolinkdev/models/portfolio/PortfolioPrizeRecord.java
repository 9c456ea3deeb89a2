package hk.ralteto.schoolinkdev.models.portfolio;

/**
 * A prize of the list a new record keeps under "prizesList" in the activity's preferences (which
 * PortfolioMainFragment clears); the code reads no member of it.
 */
public class PortfolioPrizeRecord {
}
