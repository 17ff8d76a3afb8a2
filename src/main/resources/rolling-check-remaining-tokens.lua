-- Returns the tokens left in the sliding windows: the least of (capacity - tokens taken in the window).
-- KEYS[i]: sorted set of the tokens taken in window i, scored by epoch millis.
-- ARGV[i]: JSON array [window start millis, capacity].
local remaining
for i, key in ipairs(KEYS) do
    local window = cjson.decode(ARGV[i])
    local left = tonumber(window[2]) - redis.call('ZCOUNT', key, '(' .. window[1], '+inf')
    if remaining == nil or left < remaining then
        remaining = left
    end
end
return remaining
