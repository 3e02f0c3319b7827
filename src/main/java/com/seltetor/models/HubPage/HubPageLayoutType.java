package com.seltetor.models.HubPage;

/// <summary>
/// Defines the layout of the hub page items
/// </summary>
public enum HubPageLayoutType {
    /// <summary>
    /// Default layout, used when no known layout id is set
    /// </summary>
    HubPageLayoutTypeDefault,
    /// <summary>
    /// Displays hub items in a single column
    /// </summary>
    HubPageLayoutTypeOneColumn,
    /// <summary>
    /// Displays hub items in two columns
    /// </summary>
    HubPageLayoutTypeTwoColumns,
    /// <summary>
    /// Displays hub items in three columns
    /// </summary>
    HubPageLayoutTypeThreeColumns
}
